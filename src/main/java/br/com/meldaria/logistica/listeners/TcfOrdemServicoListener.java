/*
 * Keeps the vehicle odometer history (TmsHistoricoKm) in step with service orders and fills new
 * orders from a maintenance plan. Rows written here carry ORIGEM 'O' and CODORIGEM equal to the
 * order's NUOS, and that pair is how the hooks find them again: insert creates the row, update
 * rewrites its reading and date, delete removes it. Insert and update both end by calling
 * importarPlanoManutencao, which adds plan services and products only to an order that has none
 * yet.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public class TcfOrdemServicoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	public TcfOrdemServicoListener() {
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifing = event.getModifingFields();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Only a change to the reading or the start date can alter the history rows, so other
		// updates skip the vehicle lookup.
		if (modifing.isModifingAny("KM,HORIMETRO,DATAINI")) {

			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", vo.asBigDecimal("CODVEICULO"));

			// Vehicles measured by neither kilometres ("K") nor hours ("H") have no history rows
			// to update.
			if ("K".equals(veiculoVO.asString("TIPOAFERICAO")) || "H".equals(veiculoVO.asString("TIPOAFERICAO"))) {

				/*
				 * Atualiza os registros existentes feitos pelo movimento de veículo desta OS com as novas informações
				 */

				Collection<PersistentLocalEntity> historicos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsHistoricoKm", "this.CODVEICULO = ? AND this.ORIGEM = 'O' AND this.CODORIGEM = ?",
						new Object[] { vo.asBigDecimal("CODVEICULO"), vo.asBigDecimal("NUOS") }));

				for (PersistentLocalEntity persistent : historicos) {

					DynamicVO historicoMovimentoVO = (DynamicVO) persistent.getValueObject();

					// The KM column holds whichever reading the vehicle uses: with TIPOAFERICAO
					// "H" and HORIMETRO 1520, KM becomes 1520.
					historicoMovimentoVO.setProperty("KM", "K".equals(veiculoVO.asString("TIPOAFERICAO")) ? vo.asBigDecimal("KM") : vo.asBigDecimal("HORIMETRO"));
					historicoMovimentoVO.setProperty("DHREFERENCIA", vo.asTimestamp("DATAINI"));

					// Writing the value object back through the entity stores the changed reading
					// and date.
					persistent.setValueObject((EntityVO) historicoMovimentoVO);
				}

			}

		}

		// Runs on every update, not only when plan fields change; the existing-row counts inside
		// keep it from adding items a second time.
		importarPlanoManutencao(dwfEntityFacade, vo);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The configuration is the single TcfConfiguracao row with key 1; its ATUALIZAKMVEIOS flag
		// switches the history recording on.
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);
		/* Registra nos movimentos de veículo o KM/horímetro informado na OS */

		if (vo.asBigDecimal("CODVEICULO") != null && !"S".equals(vo.asString("AUTOMATICO")) && "S".equals(configVO.asString("ATUALIZAKMVEIOS"))) {

			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", vo.asBigDecimal("CODVEICULO"));

			// The reading must be positive before a history row is written, so an order for a "K"
			// vehicle with KM 0 is rejected.
			if ("K".equals(veiculoVO.asString("TIPOAFERICAO")) && vo.asDouble("KM") <= 0) {

				throw new Exception("Por favor informar o campo 'Quilometragem' com um valor maior do que zero.");

			} else if ("H".equals(veiculoVO.asString("TIPOAFERICAO")) && vo.asDouble("HORIMETRO") <= 0) {

				throw new Exception("Por favor informar o campo 'Horímetro' com um valor maior do que zero.");

			}

			if ("K".equals(veiculoVO.asString("TIPOAFERICAO")) || "H".equals(veiculoVO.asString("TIPOAFERICAO"))) {

				// The new row starts from the entity defaults, then gets the vehicle, origin 'O',
				// the reading, the order start date and the order number that later updates and
				// deletes match on.
				DynamicVO historicoMovimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsHistoricoKm");
				historicoMovimentoVO.setProperty("CODVEICULO", vo.asBigDecimal("CODVEICULO"));
				historicoMovimentoVO.setProperty("ORIGEM", "O");
				historicoMovimentoVO.setProperty("KM", "K".equals(veiculoVO.asString("TIPOAFERICAO")) ? vo.asBigDecimal("KM") : vo.asBigDecimal("HORIMETRO"));
				historicoMovimentoVO.setProperty("DHREFERENCIA", vo.asTimestamp("DATAINI"));
				historicoMovimentoVO.setProperty("CODORIGEM", vo.asBigDecimal("NUOS"));

				dwfEntityFacade.createEntity("TmsHistoricoKm", (EntityVO) historicoMovimentoVO);

			}
		}

		importarPlanoManutencao(dwfEntityFacade, vo);
	}

	/**
	 * Acts only for a manual order (AUTOMATICO not "S") with a plan and MANUTENCAO "P". Both
	 * counts are read once before the loop, so rows created here do not stop the following items:
	 * an order with no services gets one service of quantity 1 for every plan item with a CODPROD.
	 * One plan item can yield both a service and a product.
	 */
	private void importarPlanoManutencao(EntityFacade dwfEntityFacade, DynamicVO vo) throws Exception {
		if (vo.asBigDecimal("NUPLANO") != null && !"S".equals(vo.asString("AUTOMATICO")) && "P".equals(vo.asString("MANUTENCAO"))) {

			BigDecimal qtdProdutos = NativeSql.getBigDecimal("COUNT(1)", "TCFPRODOS", "NUOS = ?", new Object[] { vo.asBigDecimal("NUOS") });
			BigDecimal qtdServicos = NativeSql.getBigDecimal("COUNT(1)", "TCFSERVOS", "NUOS = ?", new Object[] { vo.asBigDecimal("NUOS") });

			Collection<DynamicVO> itensManutencao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TcfManutencaoServico", "this.NUPLANO = ?", new Object[] { vo.asBigDecimal("NUPLANO") }));

			for (DynamicVO itemVO : itensManutencao) {
				if (itemVO.asBigDecimal("CODPROD") != null && qtdServicos.intValue() == 0) {
					// The session flag is set before each service insert and is not cleared in
					// this method.
					JapeSession.putProperty("me.handz.inserindo.os.automaticamente", Boolean.TRUE);

					DynamicVO osServVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfServicos");
					osServVO.setProperty("NUOS", vo.asBigDecimal("NUOS"));
					osServVO.setProperty("CODPROD", itemVO.asBigDecimal("CODPROD"));
					osServVO.setProperty("QTD", BigDecimal.ONE);

					dwfEntityFacade.createEntity("TcfServicos", (EntityVO) osServVO);
				}

				if (itemVO.asBigDecimal("CODPRODMANUTENCAO") != null && qtdProdutos.intValue() == 0) {
					// The product's CODVOL gives the unit of the new order product, whose quantity
					// comes from the plan item's QTDNEG.
					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", itemVO.asBigDecimal("CODPRODMANUTENCAO"));

					DynamicVO osProdVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TcfProdutos");
					osProdVO.setProperty("NUOS", vo.asBigDecimal("NUOS"));
					osProdVO.setProperty("CODPROD", itemVO.asBigDecimal("CODPRODMANUTENCAO"));
					osProdVO.setProperty("QTDNEG", itemVO.asBigDecimal("QTDNEG"));
					osProdVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));

					dwfEntityFacade.createEntity("TcfProdutos", (EntityVO) osProdVO);
				}
			}
		}
	}

	/**
	 * Removes by the same vehicle, origin 'O' and NUOS criteria used in beforeUpdate, so only this
	 * order's history rows are deleted.
	 */
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		final DynamicVO vo = (DynamicVO) event.getVo();
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		/* Remove os registros inseridos no movimento de veículo */

		dwfEntityFacade.removeByCriteria(new FinderWrapper("TmsHistoricoKm", "this.CODVEICULO = ? AND this.ORIGEM = 'O' AND this.CODORIGEM = ?", new Object[] { vo.asBigDecimal("CODVEICULO"), vo.asBigDecimal("NUOS") }));
	}
}

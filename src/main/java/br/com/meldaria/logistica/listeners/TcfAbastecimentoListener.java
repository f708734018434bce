/*
 * Listener for fuel-supply records that keeps TmsHistoricoKm rows with ORIGEM 'A' in step with the
 * record's KM and date, keyed by vehicle and IDABT. When KM changes it recomputes MEDIA on each
 * item with litres, and on insert and update it fills the driver from the vehicle when none is
 * set. Once a requisition (NUNOTA) exists, deletion is refused and edits are refused unless
 * configuration row 1 allows them through PERMALTABASTREQ.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

@SuppressWarnings("rawtypes")
public class TcfAbastecimentoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		carregarMotorista(vo, null);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		DynamicVO oldVO = (DynamicVO) event.getOldVO();
		ModifingFields modifing = event.getModifingFields();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);
		
		// Edits are blocked when the configuration does not allow them, the stored record already
		// had NUNOTA, and this update is not itself changing NUNOTA, so the update that writes or
		// clears the requisition still passes.
		if (!"S".equals(configVO.asString("PERMALTABASTREQ")) && oldVO.asBigDecimal("NUNOTA") != null && !modifing.isModifing("NUNOTA")) {
			throw new Exception("<br/><br/><b>Não é permitido alterações após a geração da requisição.</b><br/><br/>");
		}

		if (modifing.isModifing("KM")) {

			// This session property is set to false before the items are saved in the loop below
			// and is not reset in this method.
			JapeSession.putProperty("handz.atualizar.media", Boolean.FALSE);

			Collection<PersistentLocalEntity> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TcfItemAbastecimento", "this.IDABT = ?", new Object[] { vo.asBigDecimal("IDABT") }));
			for (PersistentLocalEntity item : itens) {
				DynamicVO itemVO = (DynamicVO) item.getValueObject();
				if (itemVO.asDouble("QTDLITRO") > 0) {
				    BigDecimal kmAtual = vo.asBigDecimalOrZero("KM");
					BigDecimal kmAnterior = TcfItemAbastecimentoListener.getUltimoKm(vo, itemVO);						
					// MEDIA is kilometres driven per litre: KM 12500, previous KM 12000 and 50
					// litres give 500 / 50 = 10.00.
					itemVO.setProperty("MEDIA", BigDecimalUtil.getRounded(kmAtual.subtract(kmAnterior).divide(itemVO.asBigDecimal("QTDLITRO"), BigDecimalUtil.MATH_CTX), 2));
				}
				item.setValueObject((EntityVO) itemVO);
			}
		}

		if (modifing.isModifingAny("KM,DHABT")) {
			// Rows are matched by vehicle, origin 'A' and IDABT as CODORIGEM, the same key
			// afterInsert writes.
			Collection<PersistentLocalEntity> historicos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsHistoricoKm", "this.CODVEICULO = ? AND this.ORIGEM = 'A' AND this.CODORIGEM = ?", new Object[] { vo.asBigDecimal("CODVEICULO"), vo.asBigDecimal("IDABT") }));
			for (PersistentLocalEntity persistent : historicos) {
				DynamicVO historicoMovimentoVO = (DynamicVO) persistent.getValueObject();
				historicoMovimentoVO.setProperty("KM", vo.asBigDecimal("KM"));
				historicoMovimentoVO.setProperty("DHREFERENCIA", vo.asTimestamp("DHABT"));
				persistent.setValueObject((EntityVO)historicoMovimentoVO);
			}
		}
		
		carregarMotorista(vo, event.getModifingFields());
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// A record with a requisition cannot be deleted; otherwise the history rows written for it
		// by afterInsert are removed.
		if (vo.asBigDecimal("NUNOTA") != null) {
			throw new Exception("<br/><br/><b>Não é permitido remover abastecimento que possui requisição gerada.</b><br/><br/>");
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		dwfEntityFacade.removeByCriteria(new FinderWrapper("TmsHistoricoKm", "this.CODVEICULO = ? AND this.ORIGEM = 'A' AND this.CODORIGEM = ?", new Object[] { vo.asBigDecimal("CODVEICULO"), vo.asBigDecimal("IDABT") }));
	}

	/**
	 * The driver comes from the vehicle's CODMOTORISTA only when a vehicle is set and no driver is
	 * chosen, so a driver already on the record is never overwritten.
	 */
	private void carregarMotorista(DynamicVO vo, ModifingFields modifing) throws Exception {
		if (vo.asBigDecimal("CODVEICULO") != null && vo.asBigDecimal("CODPARCMOTORISTA") == null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", vo.asBigDecimal("CODVEICULO"));
			vo.setProperty("CODPARCMOTORISTA", veiculoVO.asBigDecimal("CODMOTORISTA"));
			if (modifing != null) {
				modifing.setReavaliate(true);
			}
		}
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);
		// History is written only when a vehicle is set and ATUALIZAKMVEIABAST is "S"; in that
		// case a KM of zero or less raises an error instead.
		if (vo.asBigDecimal("CODVEICULO") != null && "S".equals(configVO.asString("ATUALIZAKMVEIABAST"))) {
			if (vo.asDouble("KM") > 0) {
				DynamicVO historicoMovimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsHistoricoKm");
				historicoMovimentoVO.setProperty("CODVEICULO", vo.asBigDecimal("CODVEICULO"));
				historicoMovimentoVO.setProperty("ORIGEM", "A");
				historicoMovimentoVO.setProperty("KM", vo.asBigDecimal("KM"));
				historicoMovimentoVO.setProperty("DHREFERENCIA", vo.asTimestamp("DHABT"));
				historicoMovimentoVO.setProperty("CODORIGEM", vo.asBigDecimal("IDABT"));
				dwfEntityFacade.createEntity("TmsHistoricoKm", (EntityVO)historicoMovimentoVO);
			}else {
				throw new Exception("Campo 'Quilometragem' com valor zero não é permitido.");
			}

		}
	}

}

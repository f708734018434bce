/*
 * Persistence listener for load orders that keeps related records in step as an order is inserted,
 * updated or deleted. On insert, and on updates that change CODROTA, it asks PagBemHelper for the
 * route's toll and writes the total and per-axle values onto the order. Clearing NUVIAG or
 * deleting an order clears NUVIAGFILHO on the parent order, and deletion also detaches the order's
 * TmsNotas rows. After an update sets NUVIAG, product and CEP data from the heaviest order of that
 * trip are copied into the trip's manifests with STATUSMDFE '0'. Each helper fetches the DWF
 * facade itself and no state is kept between events.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.PagBemHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.util.Collection;

@SuppressWarnings("rawtypes")
public class OrdemCargaListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		// Null is passed for the modified fields because an insert has no pending update to flag
		// for reevaluation.
		gerarValorPedagioPagbem(vo, null);

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifings = event.getModifingFields();

		// Only clearing the trip detaches the parent; moving the order to another trip leaves the
		// parent's NUVIAGFILHO as it is.
		if (modifings.isModifing("NUVIAG") && vo.asBigDecimal("NUVIAG") == null) {
			removerNuViagemFilho(vo);
		}

		if (modifings.isModifing("CODROTA")) {
			// The modified fields are passed so the toll method can flag the update for
			// reevaluation after it writes VALORPEDAGIO and VLRPEDAGIOTOT.
			gerarValorPedagioPagbem(vo, modifings);
		}

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		if (vo.asBigDecimal("NUVIAG") != null) {
			removerNuViagemFilho(vo);
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Notes tied to this company and order are detached by nulling both keys and saving each
		// one, not deleted.
		Collection<PersistentLocalEntity> notas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsNotas", "this.CODEMP = ? AND this.ORDEMCARGA = ?", new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("ORDEMCARGA") }));
		for (PersistentLocalEntity persistent : notas) {
			DynamicVO notaVO = (DynamicVO) persistent.getValueObject();
			notaVO.setProperty("CODEMP", null);
			notaVO.setProperty("ORDEMCARGA", null);
			persistent.setValueObject((EntityVO) notaVO);
		}

	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modfing = event.getModifingFields();

		// This runs after the update, so the trip query in preencherProdutoPredominante can
		// include this order with its new NUVIAG.
		if (modfing.isModifing("NUVIAG") && vo.asBigDecimal("NUVIAG") != null) {
			preencherProdutoPredominante(vo);
		}

	}

	/**
	 * Returns without touching the order when it has no route, when configuration row 1 has
	 * USAPAGBEM other than "S", or when the route has no CODROTAPAGBEM.
	 */
	private void gerarValorPedagioPagbem(DynamicVO vo, ModifingFields modifings) throws Exception {

		if (vo.asBigDecimal("CODROTA") == null)
			return;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		if (!"S".equals(configVO.asString("USAPAGBEM"))) {
			return;
		}

		DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[] { vo.asBigDecimal("CODROTA") });
		BigDecimal codRotaPagBem = rotaVO.asBigDecimal("CODROTAPAGBEM");
		if (codRotaPagBem == null)
			return;

		DynamicVO veiculoVO;
		veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", vo.asBigDecimal("CODVEICULO"));

		BigDecimal numEixosTotal = veiculoVO.asBigDecimalOrZero("NUMEIXOS");
		if (numEixosTotal.intValue() < 2 || numEixosTotal.intValue() > 9) {
			throw new Exception("Para Viagens o Nro de Eixos deve ser entre 2 e 9");
		}

		if (codRotaPagBem.intValue() == 0) {
			throw new Exception(String.format("Cód. Rota Pagbem não informado para Rota %s", vo.asBigDecimal("CODROTA").toString()));
		}

		PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);
		JsonObject rootObj = helper.calcularPedagioPagBem(codRotaPagBem, numEixosTotal);

		BigDecimal custo = BigDecimal.ZERO;

		// An empty response leaves the cost at zero, so both toll fields are written as zero.
		if (!JsonUtils.isEmpty(rootObj)) {
			JsonObject resultadoObj = rootObj.getAsJsonObject("resultado");
			custo = JsonUtils.getBigDecimal(resultadoObj, "pedagioTotal");
		}

		// CODPARCPEDAG is only overwritten when the configuration holds a positive CODPARCPB;
		// otherwise the order keeps its value.
		if (configVO.asInt("CODPARCPB") > 0) {
			vo.setProperty("CODPARCPEDAG", configVO.asBigDecimalOrZero("CODPARCPB"));
		}

		// Per-axle value is the total divided by the axle count, rounded to two places: a 150.00
		// total on 3 axles gives 50.00, and 100.00 on 3 axles gives 33.333… before rounding.
		vo.setProperty("VALORPEDAGIO", BigDecimalUtil.getRounded(custo.divide(numEixosTotal, BigDecimalUtil.MATH_CTX), 2));
		vo.setProperty("VLRPEDAGIOTOT", custo);

		if (modifings != null) {
			// The order's fields were changed inside beforeUpdate, so the update is flagged for
			// reevaluation.
			modifings.setReavaliate(true);
		}

	}

	/**
	 * Both parent keys must be present; the parent is loaded by the composite key
	 * CODEMPPAI/ORDEMCARGAPAI and saved only when its NUVIAGFILHO was set, avoiding a write when
	 * nothing changes.
	 */
	private void removerNuViagemFilho(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if (vo.asBigDecimal("CODEMPPAI") != null && vo.asBigDecimal("ORDEMCARGAPAI") != null) {
			PersistentLocalEntity persistentOrdemPai = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] { vo.asBigDecimal("CODEMPPAI"), vo.asBigDecimal("ORDEMCARGAPAI") });
			DynamicVO ordemVO = (DynamicVO) persistentOrdemPai.getValueObject();
			if (ordemVO.asBigDecimal("NUVIAGFILHO") != null) {
				ordemVO.setProperty("NUVIAGFILHO", (Object) null);
				persistentOrdemPai.setValueObject((EntityVO) ordemVO);
			}
		}
	}

	private void preencherProdutoPredominante(DynamicVO vo) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> viagens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("OrdemCarga", "this.NUVIAG = ?", new Object[] { vo.asBigDecimal("NUVIAG") }));

		DynamicVO ordemCargaVO = null;
		// One order is taken as is; with several, the one with the highest PESOTOTAL wins and ties
		// keep the first found. With no orders nothing is changed.
		if (viagens.size() == 1) {
			ordemCargaVO = viagens.iterator().next();
		} else if (viagens.size() > 1) {
			for (DynamicVO ordemViagemVO : viagens) {
				if (ordemCargaVO == null) {
					ordemCargaVO = ordemViagemVO;
				} else if (ordemViagemVO.asDouble("PESOTOTAL") > ordemCargaVO.asDouble("PESOTOTAL")) {
					ordemCargaVO = ordemViagemVO;
				}
			}
		}

		if (ordemCargaVO != null) {

			// Only manifests of this trip with status '0' are updated, newest SEQMDFE first.
			FinderWrapper finder = new FinderWrapper("Manifesto", "this.NUVIAG = ? AND this.STATUSMDFE = '0'", new Object[] { vo.asBigDecimal("NUVIAG") });
			finder.setOrderBy("this.SEQMDFE DESC");
			Collection<PersistentLocalEntity> manifestos = dwfEntityFacade.findByDynamicFinder(finder);
			for (PersistentLocalEntity manifestoEntity : manifestos) {

				DynamicVO manifestoVO = (DynamicVO) manifestoEntity.getValueObject();

				// Product data is copied only when the chosen order has a positive CODPROD;
				// otherwise the manifest keeps its existing product fields.
				if (ordemCargaVO.asInt("CODPROD") > 0) {
					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", ordemCargaVO.asBigDecimal("CODPROD"));

					manifestoVO.setProperty("TPCARGA", produtoVO.asString("TPCARGAMDFE"));
					manifestoVO.setProperty("DESCPROD", produtoVO.asString("DESCRPROD"));
					manifestoVO.setProperty("EAN", produtoVO.asString("REFERENCIA"));
					manifestoVO.setProperty("NCM", produtoVO.asString("NCM"));
				}

				Collection<DynamicVO> notasMDfe = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotasMDF", "this.NUVIAG = ? AND this.SEQMDFE = ?", new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") }));
				// CEPs are set only when the manifest has exactly one linked note; with none or
				// several, CEPCAR and CEPDESCAR stay as they were.
				if (notasMDfe.size() == 1) {
					DynamicVO notaMdfeVO = notasMDfe.iterator().next();

					DynamicVO cteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", notaMdfeVO.asBigDecimal("NUNOTA"));
					String cepOrigem = null;
					String cepDestino = null;

					// Origin prefers the consignee, then the sender; destination prefers the
					// redispatch partner, then the recipient. If neither is set, null is written,
					// clearing any earlier CEP.
					if (cteVO.asInt("CODPARCCONSIGNATARIO") > 0) {
						DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cteVO.asBigDecimal("CODPARCCONSIGNATARIO") });
						cepOrigem = parceiroVO.asString("CEP");
					} else if (cteVO.asInt("CODPARCREMETENTE") > 0) {
						DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cteVO.asBigDecimal("CODPARCREMETENTE") });
						cepOrigem = parceiroVO.asString("CEP");
					}

					if (cteVO.asInt("CODPARCREDESPACHO") > 0) {
						DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cteVO.asBigDecimal("CODPARCREDESPACHO") });
						cepDestino = parceiroVO.asString("CEP");
					} else if (cteVO.asInt("CODPARCDEST") > 0) {
						DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cteVO.asBigDecimal("CODPARCDEST") });
						cepDestino = parceiroVO.asString("CEP");
					}

					manifestoVO.setProperty("CEPCAR", cepOrigem);
					manifestoVO.setProperty("CEPDESCAR", cepDestino);
				}

				// Every matching manifest is saved, even when neither block above changed it.
				manifestoEntity.setValueObject((EntityVO) manifestoVO);

			}

		}

	}

}

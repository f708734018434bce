/*
 * Keeps a load order in step with its invoice notes in TmsNotas. Before an insert or update, a
 * note linked to an order but lacking NUPED and SEQROTEIRO copies both from that order. After any
 * insert, update or delete, atualizarPesoVlr re-reads all notes of the order and rebuilds weight,
 * goods value and volume totals on it. When the route defines CALCULARPOR, it also recalculates
 * freight through OrdemCargaTMSHelper. The session property me.handz.pode.atualizar.valor.frete
 * can switch that update off.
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
import br.com.meldaria.logistica.helper.OrdemCargaTMSHelper;
import br.com.meldaria.logistica.model.services.OrdemCargaTMSService;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TmsNotasListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade;
		DynamicVO ordemCargaVO;

		// Values are copied only when both fields are empty; if either is set, the note keeps what
		// it has.
		if (vo.asBigDecimal("CODEMP") != null && vo.asBigDecimal("ORDEMCARGA") != null
				&& vo.asBigDecimal("NUPED") == null && vo.asBigDecimal("SEQROTEIRO") == null) {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// NUPED e SEQROTEIRO são usados para localizar o roteiro no
			// recálculo do frete
			ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
					new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("ORDEMCARGA") });

			vo.setProperty("NUPED", ordemCargaVO.asBigDecimal("NUPED"));
			vo.setProperty("SEQROTEIRO", ordemCargaVO.asBigDecimal("SEQROTEIRO"));
		}

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifing = event.getModifingFields();
		EntityFacade dwfEntityFacade;
		DynamicVO ordemCargaVO;

		if (vo.asBigDecimal("CODEMP") != null && vo.asBigDecimal("ORDEMCARGA") != null
				&& vo.asBigDecimal("NUPED") == null && vo.asBigDecimal("SEQROTEIRO") == null) {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// NUPED e SEQROTEIRO são usados para localizar o roteiro no
			// recálculo do frete
			ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
					new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("ORDEMCARGA") });

			vo.setProperty("NUPED", ordemCargaVO.asBigDecimal("NUPED"));
			vo.setProperty("SEQROTEIRO", ordemCargaVO.asBigDecimal("SEQROTEIRO"));

			// On update, the modified fields are flagged for reevaluation after the two fields are
			// set here.
			modifing.setReavaliate(true);
		}

	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		atualizarPesoVlr(vo);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		atualizarPesoVlr(vo);
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		atualizarPesoVlr(vo);
	}

	private void atualizarPesoVlr(DynamicVO vo) throws Exception {

		// The default is true, so totals are updated unless the session has turned this off.
		boolean podeAtualizar = JapeSession.getPropertyAsBoolean("me.handz.pode.atualizar.valor.frete",
				Boolean.TRUE);

		if (podeAtualizar && vo.asBigDecimal("CODEMP") != null && vo.asBigDecimal("ORDEMCARGA") != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// The order is loaded as a persistent entity so the totals can be written back at the
			// end.
			PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",
					new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("ORDEMCARGA") });
			DynamicVO ordemCargaVO = (DynamicVO) persistent.getValueObject();
			DynamicVO roteiroVO = null;
			DynamicVO pedidoVO = null;
			boolean usarNota;
			BigDecimal pesoTotal = BigDecimal.ZERO;
			BigDecimal vlrMercadoria = BigDecimal.ZERO;
			BigDecimal qtdM3 = BigDecimal.ZERO;
			BigDecimal qtdVolTotal = BigDecimal.ZERO;
			BigDecimal vlrFreteMotorista = BigDecimal.ZERO;
			// Every note of the order is read again, so totals are rebuilt from scratch rather
			// than adjusted by the changed note.
			Collection<DynamicVO> notasViagem = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("TmsNotas", "this.CODEMP = ? AND this.ORDEMCARGA = ?",
							new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("ORDEMCARGA") }));
			// Used as a set of distinct sender-destination pairs, and its size is passed as the
			// delivery count. Notes from partner 10 to 20, 20 and 30 give keys "10-20" and
			// "10-30", so the count is 2.
			Map<String, String> entregas = new HashMap<String, String>();
			String chave;

			// The driver freight comes from the linked loading order, or stays zero when there is
			// none.
			if (ordemCargaVO.asBigDecimal("NUORDEM") != null) {
				DynamicVO ordemCarregamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOrdemCarregamento",
						new Object[] { ordemCargaVO.asBigDecimal("NUORDEM") });

				vlrFreteMotorista = ordemCarregamentoVO.asBigDecimalOrZero("VLRFRETE");
			}

			// The route and order come from the load order when it has them. Otherwise the first
			// note carrying NUPED and SEQROTEIRO supplies them, and later notes do not replace
			// them.
			if (ordemCargaVO.asBigDecimal("NUPED") != null && ordemCargaVO.asBigDecimal("SEQROTEIRO") != null) {
				roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro",
						new Object[] { ordemCargaVO.asBigDecimal("NUPED"), ordemCargaVO.asBigDecimal("SEQROTEIRO") });
				pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido",
						new Object[] { ordemCargaVO.asBigDecimal("NUPED") });
			}

			for (DynamicVO notaVO : notasViagem) {
				usarNota = true;

				if (roteiroVO == null && notaVO.asBigDecimal("NUPED") != null
						&& notaVO.asBigDecimal("SEQROTEIRO") != null) {
					roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro",
							new Object[] { notaVO.asBigDecimal("NUPED"), notaVO.asBigDecimal("SEQROTEIRO") });
					pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido",
							new Object[] { notaVO.asBigDecimal("NUPED") });
				}

				// When the route does not weigh pallet notes, a pallet note adds the fixed
				// PESO_PALLET. Its own weight, value, M3 and volume are left out, but it still
				// counts toward deliveries. With no route, pallet notes are summed like any other
				// note.
				if (roteiroVO != null && !"S".equals(roteiroVO.asString("USAPESONOTAPALLET"))
						&& "S".equals(notaVO.asString("NOTAPALLET"))) {
					// Deve separar o peso do pallet do peso da mercadoria e não usar a nota no cálculo do peso
					usarNota = false;
					pesoTotal = pesoTotal.add(OrdemCargaTMSService.PESO_PALLET);
				}

				if (usarNota) {
					// Net weight is used only for routes with TIPOPESO "LIQ"; otherwise, including
					// when there is no route, the gross PESOTOT is summed.
					if (roteiroVO != null && "LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
						pesoTotal = pesoTotal.add(notaVO.asBigDecimalOrZero("PESOLIQ"));
					} else {
						pesoTotal = pesoTotal.add(notaVO.asBigDecimalOrZero("PESOTOT"));
					}

					vlrMercadoria = vlrMercadoria.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
					qtdM3 = qtdM3.add(notaVO.asBigDecimalOrZero("QTDM3"));
					qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));
				}

				chave = notaVO.asBigDecimal("CODPARCREM") + "-" + notaVO.asBigDecimal("CODPARCDEST");
				entregas.put(chave, "");
			}

			// With USAPESONOTA, the sum goes to PESONOTAS and overwrites PESOTOTAL only when that
			// is zero. Without it, PESOTOTAL always becomes the sum.
			if (roteiroVO != null && "S".equals(roteiroVO.asString("USAPESONOTA"))) {
				ordemCargaVO.setProperty("PESONOTAS", pesoTotal);

				if (ordemCargaVO.asDouble("PESOTOTAL") == 0) {
					// Se não tinha peso informado, usará o peso informado pelas notas
					ordemCargaVO.setProperty("PESOTOTAL", pesoTotal);
				}
			} else {
				ordemCargaVO.setProperty("PESOTOTAL", pesoTotal);
			}

			ordemCargaVO.setProperty("VLRMERCADORIA", vlrMercadoria);
			ordemCargaVO.setProperty("QTDTOT", qtdVolTotal);

			// Recalcula o valor do frete quando o roteiro define a forma de cálculo
			if (roteiroVO != null && StringUtils.isNotEmpty(roteiroVO.asString("CALCULARPOR"))) {
				BigDecimal vlrFreteEmpresa;

				vlrFreteEmpresa = roteiroVO.asBigDecimalOrZero("VLRFRETEEMPRESA");

				// The order's VLRFRETEEMPRESA is used when the route has no value or the order
				// allows changing the freight. pedidoVO is always loaded together with roteiroVO.
				if (vlrFreteEmpresa.doubleValue() == 0.0 || "S".equals(pedidoVO.asString("ALTERAFRETE"))) {
					// Caso não haja valor definido na rota ou se alteração for permitida, pega o da ordem de carga
					vlrFreteEmpresa = ordemCargaVO.asBigDecimalOrZero("VLRFRETEEMPRESA");
				}

				// An empty note list clears VLRFRETE instead of calling the helper.
				if (notasViagem.size() == 0) {
					// Se apagou todas as notas, limpa o frete
					ordemCargaVO.setProperty("VLRFRETE", null);
				} else {
					// PESOTOTAL is read back from the order, so the freight uses whichever weight
					// was chosen above. QTDM3 reaches the freight calculation only here and is not
					// stored on the order.
					ordemCargaVO.setProperty("VLRFRETE",
							OrdemCargaTMSHelper.getVlrFrete(dwfEntityFacade, roteiroVO,
									ordemCargaVO.asBigDecimalOrZero("PESOTOTAL"), null, vlrFreteEmpresa,
									vlrMercadoria, vlrFreteMotorista, qtdM3,
									ordemCargaVO.asBigDecimalOrZero("VLRSEGURO"), ordemCargaVO.asBigDecimal("CODPARCREM"),
									qtdVolTotal, ordemCargaVO.asBigDecimalOrZero("DISTANCIA"), null,
									ordemCargaVO.asBigDecimal("CODTIPVEI"), notasViagem, entregas.size(),
									ordemCargaVO));
				}
			}

			// Writing the value object back stores the totals. VLRFRETE is left untouched when no
			// route defines CALCULARPOR.
			persistent.setValueObject((EntityVO) ordemCargaVO);
		}
	}
}

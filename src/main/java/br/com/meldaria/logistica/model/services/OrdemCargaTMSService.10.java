package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.logistica.helper.OrdemCargaTMSHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.jdom.Element;

/**
 * Service that turns a confirmed trip (OrdemCarga) into CT-e/NFS-e documents, one for each group
 * of notes built per route and per origin/destination key.
 */
public class OrdemCargaTMSService {

	/**
	 * Gera os CT-e/NFS-e das notas da viagem informada na requisição.
	 * 
	 * @throws Exception
	 */

	public void gerarCteNfse() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "numOrdemCarga");

			// Desabilita a atualização do valor do frete nesta sessão
			JapeSession.putProperty("me.handz.pode.atualizar.valor.frete", Boolean.FALSE);

			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
					new Object[] { codEmp, ordemCarga });

			// Only confirmed trips with a non-zero freight value may generate documents.
			if (!"CONFIRMADO".equals(ordemCargaVO.asString("STATUS"))) {
				throw new Exception("Viagem precisa estar confirmada para gerar o CT-e/NFS-e.");
			}

			if (ordemCargaVO.asDouble("VLRFRETE") == 0) {
				throw new Exception("Valor do Frete deve ser maior do que zero para gerar o CT-e/NFS-e.");
			}

			// Only notes not yet linked to a document (NUNOTACTE null) are processed, so running
			// this again skips notes that already have a document.
			Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("TmsNotas", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.NUNOTACTE IS NULL",
							new Object[] { codEmp, ordemCarga }));

			Collection<BigDecimal> cteGerado = new ArrayList<BigDecimal>();

			if (notas.size() == 0) {
				throw new Exception("Não será possível gerar o CT-e/NFS-e pois esta viagem não possui notas.");
			}

			BigDecimal vlrFreteMotorista = BigDecimal.ZERO;

			// The driver freight comes from the loading order when one is linked; otherwise it
			// stays at zero.
			if (ordemCargaVO.asBigDecimal("NUORDEM") != null) {
				DynamicVO ordemCarregamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOrdemCarregamento", new Object[] { ordemCargaVO.asBigDecimal("NUORDEM") });

				vlrFreteMotorista = ordemCarregamentoVO.asBigDecimalOrZero("VLRFRETE");
			}

			Map<String, Map<String, Object>> roteiros = new HashMap<>();
			Map<String, Object> roteiro;

			for (DynamicVO notaVO : notas) {

				BigDecimal nuPed = notaVO.asBigDecimal("NUPED");
				BigDecimal seqRoteiro = notaVO.asBigDecimal("SEQROTEIRO");

				// Every note must have an order and a route sequence; a single missing one aborts
				// the whole run before anything is generated.
				if (nuPed != null && seqRoteiro != null) {

					// Notes are grouped per route using the key NUPED-SEQROTEIRO, for example
					// 15-2; the route record is read once for each new key.
					String chave = nuPed.toString() + "-" + seqRoteiro.toString();
					DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[] { nuPed, seqRoteiro });

					if (roteiros.containsKey(chave)) {

						roteiro = roteiros.get(chave);
						@SuppressWarnings("unchecked")
						Collection<DynamicVO> notasVO = (Collection<DynamicVO>) roteiro.get("NOTAS");

						notasVO.add(notaVO);

					} else {
						Collection<DynamicVO> notasVO = new ArrayList<DynamicVO>();
						notasVO.add(notaVO);

						roteiro = new HashMap<>();
						roteiro.put("ROTEIRO", roteiroVO);
						roteiro.put("NOTAS", notasVO);

						roteiros.put(chave, roteiro);

					}

				} else {
					throw new Exception(String.format(
							"Não será possível gerar o CT-e. Nota %s não possui pedido informado.",
							notaVO.asBigDecimal("NUMNOTA")));
				}
			}

			for (Map.Entry<String, Map<String, Object>> entry : roteiros.entrySet()) {

				roteiro = entry.getValue();

				@SuppressWarnings("unchecked")
				Collection<DynamicVO> notasRoteiro = (Collection<DynamicVO>) roteiro.get("NOTAS");
				DynamicVO roteiroVO = (DynamicVO) roteiro.get("ROTEIRO");

				DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[] { roteiroVO.asBigDecimal("NUPED") });

				String chave;
				Map<String, Collection<DynamicVO>> notasOrigemDestino = new HashMap<>();
				Map<String, String> entregas = new HashMap<>();
				Map<BigDecimal, Collection<DynamicVO>> pagadores = new HashMap<>();

				for (DynamicVO notaVO : notasRoteiro) {

					// Delivery key is sender-receiver-collection-delivery partner codes;
					// collection and delivery fall back to 0, so a note without them still yields
					// a stable key. Example: 10-20-0-0. Distinct keys are counted as deliveries.
					chave = notaVO.asBigDecimal("CODPARCREM") + "-" + notaVO.asBigDecimal("CODPARCDEST") + "-" + notaVO.asBigDecimalOrZero("CODPARCCOL") + "-" + notaVO.asBigDecimalOrZero("CODPARCENT");
					entregas.put(chave, "");

					if (notaVO.asBigDecimal("CODPARCDEST") == null) {
						throw new Exception("Não foi localizado parceiro de destinatário na nota " + notaVO.asBigDecimal("NUMNOTA"));
					}

					DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", notaVO.asBigDecimal("CODPARCDEST"));
					// Grouping precedence: the receiver partner's AD_UMCTEPORNOTA flag wins, then
					// the route's AGRUPANOTASCTE (all notes of the route in one document), then
					// UMCTEPORNOTA (one document per note, keyed by NROUNICO).
					if (parceiroVO.containsProperty("AD_UMCTEPORNOTA") && "S".equals(parceiroVO.asString("AD_UMCTEPORNOTA"))) {
						chave = chave + "-" + notaVO.asBigDecimal("NROUNICO");
					} else if ("S".equals(roteiroVO.asString("AGRUPANOTASCTE"))) {
						chave = "AGRUPANOTASCTE";
					} else if ("S".equals(roteiroVO.asString("UMCTEPORNOTA"))) {
						chave = chave + "-" + notaVO.asBigDecimal("NROUNICO");
					}

					Collection<DynamicVO> notasVO = notasOrigemDestino.get(chave);

					if (notasVO == null) {
						notasVO = new ArrayList<DynamicVO>();
						notasOrigemDestino.put(chave, notasVO);
					}

					notasVO.add(notaVO);
					
					// Agrupa notas pelo pagador
					Collection<DynamicVO> notaPagador = new ArrayList<DynamicVO>();
					notaPagador.add(notaVO);
					BigDecimal codParc = getPagador(ordemCargaVO, roteiroVO, notaPagador);
					Collection<DynamicVO> notasPagador = pagadores.get(codParc);
					
					if (notasPagador == null) {
						notasPagador = new ArrayList<DynamicVO>();
						pagadores.put(codParc, notasPagador);
					}

					notasPagador.add(notaVO);

				}

				BigDecimal vlrMercadoria = BigDecimal.ZERO;
				BigDecimal pesoTotal = ordemCargaVO.asBigDecimalOrZero("PESOTOTAL");
				BigDecimal pesoTotalNotas = BigDecimal.ZERO;
				BigDecimal qtdM3 = BigDecimal.ZERO;
				BigDecimal qtdVolTotal = BigDecimal.ZERO;
				BigDecimal aliquota = BigDecimal.ONE;
				BigDecimal aliquotaPedagio = BigDecimal.ONE;
				BigDecimal aliquotaAdicionalEntrega = BigDecimal.ONE;
				BigDecimal aliquotaSeguro = BigDecimal.ONE;
				BigDecimal aliquotaConsulta = BigDecimal.ONE;

				BigDecimal qtdEntregas = BigDecimal.valueOf(entregas.size());

				for (DynamicVO notaVO : notasRoteiro) {

					if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
						pesoTotalNotas = pesoTotalNotas.add(notaVO.asBigDecimalOrZero("PESOLIQ"));
					} else {
						pesoTotalNotas = pesoTotalNotas.add(notaVO.asBigDecimalOrZero("PESOTOT"));
					}

					vlrMercadoria = vlrMercadoria.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
					qtdM3 = qtdM3.add(notaVO.asBigDecimalOrZero("QTDM3"));
					qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));

				}

				BigDecimal pesoTotalNotasPedagio = BigDecimal.ZERO;
				BigDecimal vlrMercadoriaPedagio = BigDecimal.ZERO;
				BigDecimal qtdEntregasPedagio = BigDecimal.ZERO;
				Map<String, String> entregasPedagio = new HashMap<>();
				DynamicVO parceiroRemVO, parceiroDestVO, parceiroColVO, parceiroEntVO;
				BigDecimal codCidOrigem, codCidDestino;

				// With USANFSERATPED the toll base is the whole route; otherwise only notes whose
				// origin city differs from the destination city count, and the collection and
				// delivery partners override the sender and receiver cities.
				if ("S".equals(roteiroVO.asString("USANFSERATPED"))) {
					pesoTotalNotasPedagio = pesoTotalNotas;
					vlrMercadoriaPedagio = vlrMercadoria;
					qtdEntregasPedagio = qtdEntregas;
				} else {
					for (DynamicVO notaVO : notasRoteiro) {

						if (notaVO.asBigDecimal("CODPARCREM") == null) {
							throw new Exception(String.format("Não será possível gerar o CT-e, não foi localizado o parceiro remetente para a nota %s.", notaVO.asBigDecimal("NUMNOTA")));
						}
						parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { notaVO.asBigDecimal("CODPARCREM") });
						codCidOrigem = parceiroRemVO.asBigDecimal("CODCID");

						if (notaVO.asBigDecimal("CODPARCCOL") != null) {
							parceiroColVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { notaVO.asBigDecimal("CODPARCCOL") });
							codCidOrigem = parceiroColVO.asBigDecimal("CODCID");
						}

						if (notaVO.asBigDecimal("CODPARCDEST") == null) {
							throw new Exception(String.format("Não será possível gerar o CT-e, não foi localizado o parceiro destinatário para a nota %s.", notaVO.asBigDecimal("NUMNOTA")));
						}
						parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { notaVO.asBigDecimal("CODPARCDEST") });
						codCidDestino = parceiroDestVO.asBigDecimal("CODCID");

						if (notaVO.asBigDecimal("CODPARCENT") != null) {
							parceiroEntVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { notaVO.asBigDecimal("CODPARCENT") });
							codCidDestino = parceiroEntVO.asBigDecimal("CODCID");
						}

						// If the origin partner has no CODCID this comparison throws a
						// NullPointerException.
						if (!codCidOrigem.equals(codCidDestino)) {
							if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
								pesoTotalNotasPedagio = pesoTotalNotasPedagio.add(notaVO.asBigDecimalOrZero("PESOLIQ"));
							} else {
								pesoTotalNotasPedagio = pesoTotalNotasPedagio.add(notaVO.asBigDecimalOrZero("PESOTOT"));
							}

							vlrMercadoriaPedagio = vlrMercadoriaPedagio.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
							chave = notaVO.asBigDecimal("CODPARCREM") + "-" + notaVO.asBigDecimal("CODPARCDEST") + "-" + notaVO.asBigDecimalOrZero("CODPARCCOL") + "-" + notaVO.asBigDecimalOrZero("CODPARCENT");
							entregasPedagio.put(chave, "");
						}
					}

					qtdEntregasPedagio = BigDecimal.valueOf(entregasPedagio.size());
				}

				// Unless the route uses the note weight, the trip's PESOTOTAL is replaced by the
				// summed note weight chosen by TIPOPESO.
				if (!"S".equals(roteiroVO.asString("USAPESONOTA"))) {
					pesoTotal = pesoTotalNotas;
				}

				BigDecimal vlrFreteEmpresa = roteiroVO.asBigDecimalOrZero("VLRFRETEEMPRESA");

				// The route's company freight is overridden by the trip's value when it is zero or
				// when the order allows freight changes.
				if (vlrFreteEmpresa.doubleValue() == 0 || "S".equals(pedidoVO.asString("ALTERAFRETE"))) {
					vlrFreteEmpresa = ordemCargaVO.asBigDecimalOrZero("VLRFRETEEMPRESA");
				}

				BigDecimal vlrFrete = OrdemCargaTMSHelper.getVlrFrete(dwfEntityFacade, roteiroVO, pesoTotal, null, vlrFreteEmpresa, vlrMercadoria, vlrFreteMotorista, qtdM3, null, null, qtdVolTotal, ordemCargaVO.asBigDecimalOrZero("DISTANCIA"), null, ordemCargaVO.asBigDecimal("CODTIPVEI"), notasRoteiro, entregas.size(), ordemCargaVO);
				BigDecimal vlrPedagio = getVlrPedagio(roteiroVO, ordemCargaVO.asBigDecimal("CODVEICULO"), pesoTotal, null, vlrMercadoria, vlrFrete, ordemCargaVO.asBigDecimal("VLRPEDAGIOTOT"), null, ordemCargaVO.asBigDecimal("CODROTA"));
				BigDecimal vlrAdicionalEntrega = getVlrAdicionalEntrega(roteiroVO, entregas.size(), pesoTotal, vlrMercadoria, null, vlrFrete);
				BigDecimal vlrSeguro = getVlrSeguro(roteiroVO, entregas.size(), pesoTotal, vlrMercadoria, null, vlrFrete);
				BigDecimal vlrConsulta = getVlrConsulta(roteiroVO, entregas.size(), pesoTotal, vlrMercadoria, null, vlrFrete);

				// Apportionment rates. P divides the value by weight, V by goods value, E by
				// delivery count; a zero base keeps the rate at 1. Example: freight 500 over 2000
				// kg gives 0.25 per kg. Q instead yields freight divided by note count, so 600
				// over 3 notes gives 200.
				if (roteiroVO.asString("TIPRATFRETE") != null) {
					if ("P".equals(roteiroVO.asString("TIPRATFRETE"))) {
						aliquota = pesoTotalNotas.doubleValue() == 0.0 ? BigDecimal.ONE : vlrFrete.divide(pesoTotalNotas, BigDecimalUtil.MATH_CTX);
					} else if ("V".equals(roteiroVO.asString("TIPRATFRETE"))) {
						aliquota = vlrMercadoria.doubleValue() == 0.0 ? BigDecimal.ONE : vlrFrete.divide(vlrMercadoria, BigDecimalUtil.MATH_CTX);
					} else if ("E".equals(roteiroVO.asString("TIPRATFRETE"))) {
						// qtdEntregas is at least 1 here, since the route always has at least one
						// note.
						aliquota = BigDecimal.ONE.divide(qtdEntregas, BigDecimalUtil.MATH_CTX);
					} else if ("Q".equals(roteiroVO.asString("TIPRATFRETE"))) {
						aliquota = vlrFrete.divide(BigDecimal.valueOf(notasRoteiro.size()), BigDecimalUtil.MATH_CTX);
					}
				}

				if (roteiroVO.asString("TIPRATPEDAG") != null) {
					if ("P".equals(roteiroVO.asString("TIPRATPEDAG"))) {
						aliquotaPedagio = pesoTotalNotasPedagio.doubleValue() == 0.0 ? BigDecimal.ONE : vlrPedagio.divide(pesoTotalNotasPedagio, BigDecimalUtil.MATH_CTX);
					} else if ("V".equals(roteiroVO.asString("TIPRATPEDAG"))) {
						aliquotaPedagio = vlrMercadoriaPedagio.doubleValue() == 0.0 ? BigDecimal.ONE : vlrPedagio.divide(vlrMercadoriaPedagio, BigDecimalUtil.MATH_CTX);
					} else if ("E".equals(roteiroVO.asString("TIPRATPEDAG"))) {
						// qtdEntregasPedagio can be zero when every note stays within one city;
						// BigDecimal.divide then throws ArithmeticException.
						aliquotaPedagio = BigDecimal.ONE.divide(qtdEntregasPedagio, BigDecimalUtil.MATH_CTX);
					}
				}

				if (roteiroVO.asString("TIPRATADICENT") != null) {
					if ("P".equals(roteiroVO.asString("TIPRATADICENT"))) {
						aliquotaAdicionalEntrega = pesoTotalNotas.doubleValue() == 0.0 ? BigDecimal.ONE : vlrAdicionalEntrega.divide(pesoTotalNotas, BigDecimalUtil.MATH_CTX);
					} else if ("V".equals(roteiroVO.asString("TIPRATADICENT"))) {
						aliquotaAdicionalEntrega = vlrMercadoria.doubleValue() == 0.0 ? BigDecimal.ONE : vlrAdicionalEntrega.divide(vlrMercadoria, BigDecimalUtil.MATH_CTX);
					}
				}

				if (roteiroVO.asString("TIPRATSEGUROEMP") != null) {
					if ("P".equals(roteiroVO.asString("TIPRATSEGUROEMP"))) {
						aliquotaSeguro = pesoTotalNotas.doubleValue() == 0.0 ? BigDecimal.ONE : vlrSeguro.divide(pesoTotalNotas, BigDecimalUtil.MATH_CTX);
					} else if ("V".equals(roteiroVO.asString("TIPRATSEGUROEMP"))) {
						aliquotaSeguro = vlrMercadoria.doubleValue() == 0.0 ? BigDecimal.ONE : vlrSeguro.divide(vlrMercadoria, BigDecimalUtil.MATH_CTX);
					} else if ("E".equals(roteiroVO.asString("TIPRATSEGUROEMP"))) {
						aliquotaSeguro = BigDecimal.ONE.divide(qtdEntregas, BigDecimalUtil.MATH_CTX);
					}
				}

				if (roteiroVO.asString("TIPRATCONSULTAEMP") != null) {
					if ("P".equals(roteiroVO.asString("TIPRATCONSULTAEMP"))) {
						aliquotaConsulta = pesoTotalNotas.doubleValue() == 0.0 ? BigDecimal.ONE : vlrConsulta.divide(pesoTotalNotas, BigDecimalUtil.MATH_CTX);
					} else if ("V".equals(roteiroVO.asString("TIPRATCONSULTAEMP"))) {
						aliquotaConsulta = vlrMercadoria.doubleValue() == 0.0 ? BigDecimal.ONE : vlrConsulta.divide(vlrMercadoria, BigDecimalUtil.MATH_CTX);
					} else if ("E".equals(roteiroVO.asString("TIPRATCONSULTAEMP"))) {
						aliquotaConsulta = BigDecimal.ONE.divide(qtdEntregas, BigDecimalUtil.MATH_CTX);
					}
				}

				Collection<DynamicVO> notasAgrupadas;
				// The trip's original receiver is kept so that each group first restores it before
				// any redispatch values are applied.
				BigDecimal codParcRecebdor = ordemCargaVO.asBigDecimal("CODPARCENT");

				for (Map.Entry<String, Collection<DynamicVO>> entryNotas : notasOrigemDestino.entrySet()) {

					notasAgrupadas = entryNotas.getValue();

					// ordemCargaVO is reused for every group, so CODPARCENT and the redispatch
					// fields are reset on each pass; otherwise one group's redispatch data would
					// leak into the next.
					ordemCargaVO.setAceptTransientProperties(true);
					ordemCargaVO.setProperty("CODPARCENT", codParcRecebdor);
					ordemCargaVO.setProperty("AD_NUMPEDREDESPACHO", null);
					ordemCargaVO.setProperty("AD_SEQROTREDESP", null);

					if(notasAgrupadas.size() >0) {
						
						// Redispatch data is read from the first note only; the other notes in the
						// group are assumed to share it.
						DynamicVO notaVO = notasAgrupadas.iterator().next();
						
						if(notaVO.containsProperty("AD_NUMPEDREDESP") && notaVO.asBigDecimal("AD_NUMPEDREDESP") != null) {
							ordemCargaVO.setProperty("CODPARCENT", notaVO.asBigDecimal("AD_CODPARCREDESP"));
							ordemCargaVO.setProperty("AD_NUMPEDREDESPACHO", notaVO.asBigDecimal("AD_NUMPEDREDESP"));
							ordemCargaVO.setProperty("AD_SEQROTREDESP", notaVO.asBigDecimal("AD_SEQROTREDESP"));
						}
					}

					// With USARATPEDTOMADOR the toll rate is recomputed from the notes of this
					// group's payer, and it overwrites the route-level rate for this and later
					// groups until it is recomputed again.
					if ("S".equals(roteiroVO.asString("USARATPEDTOMADOR"))) {
						
						// Atualiza alíquota de acordo com o agrupamento de pagador
						BigDecimal codParc = getPagador(ordemCargaVO, roteiroVO, notasAgrupadas);
						// This lookup relies on getPagador for the whole group returning a payer
						// that was also produced for some single note above; otherwise
						// notasPagador is null and the loop fails.
						Collection<DynamicVO> notasPagador = pagadores.get(codParc);
						
						BigDecimal pesoTotalNotasPagador = BigDecimal.ZERO;
						BigDecimal vlrMercadoriaPagador = BigDecimal.ZERO;
						Map<String, String> entregasPagador = new HashMap<>();
						
						for (DynamicVO notaPagadorVO : notasPagador) {
							if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
								pesoTotalNotasPagador = pesoTotalNotasPagador.add(notaPagadorVO.asBigDecimalOrZero("PESOLIQ"));
							} else {
								pesoTotalNotasPagador = pesoTotalNotasPagador.add(notaPagadorVO.asBigDecimalOrZero("PESOTOT"));
							}
							
							vlrMercadoriaPagador = vlrMercadoriaPagador.add(notaPagadorVO.asBigDecimalOrZero("VLRNOTA"));
							chave = notaPagadorVO.asBigDecimal("CODPARCREM") + "-" + notaPagadorVO.asBigDecimal("CODPARCDEST") + "-" + notaPagadorVO.asBigDecimalOrZero("CODPARCCOL") + "-" + notaPagadorVO.asBigDecimalOrZero("CODPARCENT");
							entregasPagador.put(chave, "");
						}
				
						if (roteiroVO.asString("TIPRATPEDAG") != null) {
							if ("P".equals(roteiroVO.asString("TIPRATPEDAG"))) {
								aliquotaPedagio = pesoTotalNotasPagador.doubleValue() == 0.0 ? BigDecimal.ONE : vlrPedagio.divide(pesoTotalNotasPagador, BigDecimalUtil.MATH_CTX);
							} else if ("V".equals(roteiroVO.asString("TIPRATPEDAG"))) {
								aliquotaPedagio = vlrMercadoriaPagador.doubleValue() == 0.0 ? BigDecimal.ONE : vlrPedagio.divide(vlrMercadoriaPagador, BigDecimalUtil.MATH_CTX);
							} else if ("E".equals(roteiroVO.asString("TIPRATPEDAG"))) {
								aliquotaPedagio = BigDecimal.ONE.divide(new BigDecimal(entregasPagador.size()), BigDecimalUtil.MATH_CTX);
							}
						}
						
					}

					cteGerado.add(gerarCteNfse(ordemCargaVO, roteiroVO, notasAgrupadas, aliquota, aliquotaPedagio, entregas.size(), aliquotaAdicionalEntrega, aliquotaSeguro, aliquotaConsulta));
				}
			}

			// With exactly one document generated the response carries its nuNota; with zero or
			// several it carries only the count in qtdGerado.
			if (cteGerado.size() == 1) {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "nuNota", cteGerado.iterator().next());
			} else {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "qtdGerado", cteGerado.size());
			}

		} finally {
			// The session is always closed, even when validation throws partway through
			// generation.
			JapeSession.close(hnd);
		}

	}



}

package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DefaultReferenceProxy;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.logistica.helper.OrdemCargaTMSHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.jdom.Element;

public class OrdemCargaTMSService {

	public void gerarViagem() throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			ServiceContext ctx = ServiceContext.getCurrent();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");

			BigDecimal codVeiculo = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codVeiculo");
			BigDecimal cidOrigem = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "cidOrigem");
			BigDecimal cidDestino = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "cidDestino");
			Timestamp dtPrevEntrega = XMLUtils.getRequiredAttributeAsTimestamp(paramsElem, "dtPrevEntrega");
			String tipoViagem = XMLUtils.getAttributeAsString(paramsElem, "tipoViagem");
			List<Element> notasElem = paramsElem.getChildren("nota");

			BigDecimal codEmp = null;
			BigDecimal codParc = null;
			BigDecimal codParcRem = null;
			BigDecimal codParcDest = null;
			BigDecimal codProdPrincipal = null;
			BigDecimal maiorPeso = BigDecimal.ZERO;
			BigDecimal pesoTotal = BigDecimal.ZERO;
			BigDecimal qtdVolTotal = BigDecimal.ZERO;
			BigDecimal vlrMercadoria = BigDecimal.ZERO;
			BigDecimal qtdM3 = BigDecimal.ZERO;
			BigDecimal nuOrdem = null;
			Map<String, Map<String, Object>> roteiros = new HashMap();

			boolean mesmoRemetente = true;
			boolean mesmoDestino = true;
			boolean mesmoParceiro = true;
			boolean mesmaOrdem = true;

			Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[]{codVeiculo}));

			// A vehicle must have a composition. When several exist, the first one found supplies
			// the trailers and the driver.
			if (composicoes.size() == 0) {
				throw new Exception("Não foi localizado uma composição para este veículo.");
			}

			DynamicVO composicaoVO = composicoes.iterator().next();
			if (composicaoVO.asBigDecimal("CODMOTPRINC") == null) {
				throw new Exception("O motorista não foi informado na composição deste veículo.");
			}

			for (Element nota : notasElem) {
				DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsNotas",
						XMLUtils.getAttributeAsBigDecimal(nota, "nroUnico"));

				BigDecimal nuPed = notaVO.asBigDecimal("NUPED");
				BigDecimal seqRoteiro = notaVO.asBigDecimal("SEQROTEIRO");

				// Both the order and the route sequence are needed to find the route, so a note
				// missing either stops the whole trip.
				if (nuPed == null || seqRoteiro == null) {
					throw new Exception(String.format("Não será possível gerar a viagem. Nota %s não possui pedido informado.", notaVO.asBigDecimal("NUMNOTA")));
				}

				DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[]{nuPed, seqRoteiro});
				DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[]{roteiroVO.asBigDecimal("NUPED")});

				// Notes are grouped by order and route sequence, so all notes of one route share
				// one entry and one cost calculation.
				String chave = nuPed + "-" + seqRoteiro;
				// The route's TIPOPESO decides whether net or gross weight counts toward the trip
				// total, and a missing weight counts as zero.
				if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
					pesoTotal = pesoTotal.add(notaVO.asBigDecimalOrZero("PESOLIQ"));
				} else {
					pesoTotal = pesoTotal.add(notaVO.asBigDecimalOrZero("PESOTOT"));
				}
				qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));
				vlrMercadoria = vlrMercadoria.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
				qtdM3 = qtdM3.add(notaVO.asBigDecimalOrZero("QTDM3"));

				// The heaviest note is always judged by PESOTOT, even when the route weighs by
				// PESOLIQ. Its order's product becomes the load's CODPROD. Ties keep the earlier
				// note, and if no note weighs more than zero, CODPROD stays null.
				if (maiorPeso.doubleValue() < notaVO.asDouble("PESOTOT")) {
					maiorPeso = notaVO.asBigDecimalOrZero("PESOTOT");
					codProdPrincipal = pedidoVO.asBigDecimal("CODPROD");
				}

				if (!roteiros.containsKey(chave)) {
					Map<String, Object> roteiro = new HashMap();
					Collection<DynamicVO> notas = new ArrayList();

					notas.add(notaVO);

					roteiro.put("ROTEIRO", roteiroVO);
					roteiro.put("NOTAS", notas);

					roteiros.put(chave, roteiro);
				} else {
					Map<String, Object> roteiro = roteiros.get(chave);
					Collection<DynamicVO> notas = (Collection<DynamicVO>) roteiro.get("NOTAS");
					notas.add(notaVO);
				}

				// Every note must belong to the same company, which is fixed by the first note's
				// route.
				if (codEmp == null) {
					codEmp = roteiroVO.asBigDecimal("CODEMP");
				} else if (!codEmp.equals(roteiroVO.asBigDecimal("CODEMP"))) {
					throw new Exception("Não é possível gerar a Viagem para notas de empresas diferentes.");
				}

				// The route's sender wins, and the note's sender is used only when the route has
				// none. The same rule applies to the recipient below.
				BigDecimal codParcRemAux = roteiroVO.asBigDecimal("CODPARCREM");
				if (codParcRemAux == null) {
					codParcRemAux = notaVO.asBigDecimal("CODPARCREM");
				}

				if (codParcRem == null) {
					codParcRem = codParcRemAux;
				} else if (!codParcRem.equals(codParcRemAux)) {
					mesmoRemetente = false;
				}

				BigDecimal codParcDestAux = roteiroVO.asBigDecimal("CODPARCDEST");
				if (codParcDestAux == null) {
					codParcDestAux = notaVO.asBigDecimal("CODPARCDEST");
				}

				if (codParcDest == null) {
					codParcDest = codParcDestAux;
				} else if (!codParcDest.equals(codParcDestAux)) {
					mesmoDestino = false;
				}

				if (codParc == null) {
					codParc = roteiroVO.asBigDecimal("CODPARCCLI");
				} else if (!codParc.equals(roteiroVO.asBigDecimal("CODPARCCLI"))) {
					mesmoParceiro = false;
				}

				if (nuOrdem == null) {
					nuOrdem = notaVO.asBigDecimal("NUORDEM");
				} else if (!nuOrdem.equals(notaVO.asBigDecimal("NUORDEM"))) {
					mesmaOrdem = false;
				}
			}

			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("OrdemCarga");
			ordemCargaVO.setProperty("CODEMP", codEmp);
			// A party or order number is set on the load only when every note agreed on it.
			// Otherwise the field keeps its default.
			if (mesmoParceiro) {
				ordemCargaVO.setProperty("CODPARCCLI", codParc);
			}
			if (mesmaOrdem) {
				ordemCargaVO.setProperty("NUORDEM", nuOrdem);
			}
			if (mesmoRemetente) {
				ordemCargaVO.setProperty("CODPARCREM", codParcRem);
			}
			if (mesmoDestino) {
				ordemCargaVO.setProperty("CODPARCDEST", codParcDest);
			}

			ordemCargaVO.setProperty("CODVEICULO", codVeiculo);
			ordemCargaVO.setProperty("CODVEI1", composicaoVO.asBigDecimal("CARRETA1"));
			ordemCargaVO.setProperty("CODVEI2", composicaoVO.asBigDecimal("CARRETA2"));
			ordemCargaVO.setProperty("CODVEI3", composicaoVO.asBigDecimal("CARRETA3"));
			ordemCargaVO.setProperty("CODPARCMOTORISTA", composicaoVO.asBigDecimal("CODMOTPRINC"));
			ordemCargaVO.setProperty("CODPROD", codProdPrincipal);
			// The expected delivery time falls back to now when it is absent, and departure is
			// always stamped now.
			ordemCargaVO.setProperty("DHPREVCGD", dtPrevEntrega == null ? TimeUtils.getNow() : dtPrevEntrega);
			ordemCargaVO.setProperty("DHSAIDA", TimeUtils.getNow());
			ordemCargaVO.setProperty("QTDTOT", qtdVolTotal);
			ordemCargaVO.setProperty("TIPOVIAGEM", tipoViagem);

			// With no notes, the map is empty and this goes to the multi-route path, where all
			// totals stay zero.
			if (roteiros.size() == 1) {
				Map<String, Object> roteiro = roteiros.entrySet().iterator().next().getValue();

				DynamicVO roteiroVO = (DynamicVO) roteiro.get("ROTEIRO");
				Collection<DynamicVO> notas = (Collection<DynamicVO>) roteiro.get("NOTAS");
				DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido", new Object[]{roteiroVO.asBigDecimal("NUPED")});

				Map<String, String> entregas = new HashMap();

				Iterator<VOProperty> ite = pedidoVO.iterator();
				while (ite.hasNext()) {
					VOProperty prop = ite.next();
					String propName = prop.getName();

					// Order fields are copied onto the load first and route fields second, so a
					// non-null route value overwrites the order's. Both can also overwrite CODEMP,
					// the parties and other values set above. Only non-null, non-reference
					// properties that the load also has are copied, and names in
					// CAMPOS_NAO_COPIAR_OC are skipped.
					if (!(prop.getValue() instanceof DefaultReferenceProxy) && ordemCargaVO.containsProperty(propName) && prop.getValue() != null && !CAMPOS_NAO_COPIAR_OC.contains(propName)) {
						ordemCargaVO.setProperty(propName, prop.getValue());
					}
				}

				Iterator<VOProperty> ite1 = roteiroVO.iterator();
				while (ite1.hasNext()) {
					VOProperty prop = ite1.next();
					String propName = prop.getName();

					if (!(prop.getValue() instanceof DefaultReferenceProxy) && ordemCargaVO.containsProperty(propName) && prop.getValue() != null && !CAMPOS_NAO_COPIAR_OC.contains(propName)) {
						ordemCargaVO.setProperty(propName, prop.getValue());
					}
				}

				for (DynamicVO notaVO : notas) {
					// Deliveries are counted as distinct sender-to-recipient pairs taken from the
					// note fields. Two notes with the same pair count once, and a null side
					// becomes the text "null" in the key.
					String chave = notaVO.asBigDecimal("CODPARCREM") + "-" + notaVO.asBigDecimal("CODPARCDEST");

					entregas.put(chave, "");
				}

				// The rate is a percentage of the goods value. For example, 10000 at 0.5 gives
				// 10000 × 0.5 / 100 = 50.
				if (roteiroVO.asDouble("TAXASEGUROEMP") > 0) {
					ordemCargaVO.setProperty("VLRSEGURO",
							vlrMercadoria.multiply(roteiroVO.asBigDecimal("TAXASEGUROEMP"), BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX));
				}

				ordemCargaVO.setProperty("SEQROTEIRO", roteiroVO.asBigDecimal("SEQUENCIA"));
				// CODROTA and DISTANCIA are read from the load, so these calls must stay after the
				// copy loops that may fill them.
				ordemCargaVO.setProperty("VLRPEDAGIOTOT",
						getVlrPedagio(roteiroVO, codVeiculo, pesoTotal, pesoTotal, null, null, null, null, ordemCargaVO.asBigDecimal("CODROTA")));

				// VLRPEDAGIOTOTMOT is set only on this single-route path.
				ordemCargaVO.setProperty("VLRPEDAGIOTOTMOT",
						getVlrPedagioMotorista(roteiroVO, codVeiculo, pesoTotal, pesoTotal, null, null, null, null, ordemCargaVO.asBigDecimal("CODROTA")));

				// VLRSEGURO is read back from the load, so it is zero when the rate was not
				// positive and nothing was copied into it.
				ordemCargaVO.setProperty("VLRFRETE", OrdemCargaTMSHelper.getVlrFrete(dwfEntityFacade, roteiroVO, pesoTotal, pesoTotal, roteiroVO.asBigDecimalOrZero("VLRFRETEEMPRESA"),
																						vlrMercadoria, null, qtdM3, ordemCargaVO.asBigDecimalOrZero("VLRSEGURO"), ordemCargaVO.asBigDecimal("CODPARCREM"),
																						qtdVolTotal, ordemCargaVO.asBigDecimalOrZero("DISTANCIA"),
																						null, ordemCargaVO.asBigDecimal("CODTIPVEI"), notas, entregas.size(), ordemCargaVO));
			} else {
				BigDecimal vlrFrete = BigDecimal.ZERO;
				BigDecimal vlrPedagio = BigDecimal.ZERO;
				BigDecimal vlrSeguro = BigDecimal.ZERO;

				String pedagioInclusoMotorista = null;
				boolean usaPedagioInclusoMotorista = false;

				for (Map.Entry<String, Map<String, Object>> entry : roteiros.entrySet()) {
					Map<String, Object> roteiro = entry.getValue();

					DynamicVO roteiroVO = (DynamicVO) roteiro.get("ROTEIRO");
					Collection<DynamicVO> notas = (Collection<DynamicVO>) roteiro.get("NOTAS");

					Map<String, String> entregas = new HashMap();

					BigDecimal vlrMercadoriaNotas = BigDecimal.ZERO;
					BigDecimal pesoTotalNotas = BigDecimal.ZERO;
					BigDecimal seguroNotas = BigDecimal.ZERO;

					for (DynamicVO notaVO : notas) {
						vlrMercadoriaNotas = vlrMercadoriaNotas.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
						if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
							pesoTotalNotas = pesoTotalNotas.add(notaVO.asBigDecimalOrZero("PESOLIQ"));
						} else {
							pesoTotalNotas = pesoTotalNotas.add(notaVO.asBigDecimalOrZero("PESOTOT"));
						}

						String chave = notaVO.asBigDecimal("CODPARCREM") + "-" + notaVO.asBigDecimal("CODPARCDEST");

						entregas.put(chave, "");
					}

					if (roteiroVO.asDouble("TAXASEGUROEMP") > 0) {
						seguroNotas = vlrMercadoriaNotas.multiply(roteiroVO.asBigDecimal("TAXASEGUROEMP"), BigDecimalUtil.MATH_CTX)
								.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
					}

					// Toll, freight and insurance are computed per route from that route's own
					// notes and then summed. Volume and m³ stay whole-trip totals for every route.
					vlrPedagio = vlrPedagio.add(getVlrPedagio(roteiroVO, codVeiculo, pesoTotalNotas, pesoTotalNotas, null, null, null, null, ordemCargaVO.asBigDecimal("CODROTA")));

					vlrFrete = vlrFrete.add(OrdemCargaTMSHelper.getVlrFrete(dwfEntityFacade, roteiroVO, pesoTotalNotas, pesoTotalNotas, roteiroVO.asBigDecimalOrZero("VLRFRETEEMPRESA"),
																					vlrMercadoriaNotas, null, qtdM3, seguroNotas, ordemCargaVO.asBigDecimal("CODPARCREM"),
																					qtdVolTotal, ordemCargaVO.asBigDecimalOrZero("DISTANCIA"), null,
																					ordemCargaVO.asBigDecimal("CODTIPVEI"), notas, entregas.size(), ordemCargaVO));

					vlrSeguro = vlrSeguro.add(seguroNotas);

					// PEDAGIOINCLUSOMOT is only copied when all roteiros agree on it
					if (pedagioInclusoMotorista == null) {
						pedagioInclusoMotorista = roteiroVO.asString("PEDAGIOINCLUSOMOT");
						usaPedagioInclusoMotorista = true;
					} else if (!pedagioInclusoMotorista.equals(roteiroVO.asString("PEDAGIOINCLUSOMOT"))) {
						usaPedagioInclusoMotorista = false;
					}
				}

				// Insurance is set only when the summed value is positive, otherwise the default
				// or copied value is kept.
				if (vlrSeguro.doubleValue() > 0) {
					ordemCargaVO.setProperty("VLRSEGURO", vlrSeguro);
				}

				ordemCargaVO.setProperty("VLRPEDAGIOTOT", vlrPedagio);
				ordemCargaVO.setProperty("VLRFRETE", vlrFrete);

				// PEDAGIOINCLUSOMOT is written only when every route matched the first non-null
				// value seen.
				if (usaPedagioInclusoMotorista) {
					ordemCargaVO.setProperty("PEDAGIOINCLUSOMOT", pedagioInclusoMotorista);
				}
			}

			ordemCargaVO.setProperty("STATUS", "INCLUSO");

			ordemCargaVO.setProperty("CODCIDORIGEM", cidOrigem);
			ordemCargaVO.setProperty("CODCIDDESTINO", cidDestino);

			// Insurance data is taken from the client when the load has one.
			if (ordemCargaVO.asInt("CODPARCCLI") > 0) {
				DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCCLI"));
				ordemCargaVO.setProperty("CODPARCSEG", parcVO.asBigDecimal("CODPARCSEG"));
				ordemCargaVO.setProperty("APOLICE", parcVO.asString("APOLICE"));
				ordemCargaVO.setProperty("RESPONSAVELSEGURO", parcVO.asString("RESPONSAVELSEGURO"));
			}

			// The company's insurer is used only when the client gave none.
			if (ordemCargaVO.asBigDecimal("CODPARCSEG") == null && ordemCargaVO.asInt("CODEMP") > 0) {
				DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", ordemCargaVO.asBigDecimal("CODEMP"));
				ordemCargaVO.setProperty("CODPARCSEG", empVO.asBigDecimal("CODPARCSEG"));
				ordemCargaVO.setProperty("APOLICE", empVO.asString("APOLICE"));
				ordemCargaVO.setProperty("RESPONSAVELSEGURO", empVO.asString("RESPONSAVELSEGURO"));
			}

			// The created value object is read back so that the generated ORDEMCARGA number is
			// available for linking the notes.
			PersistentLocalEntity persistentOC = dwfEntityFacade.createEntity("OrdemCarga", (EntityVO) ordemCargaVO);
			ordemCargaVO = (DynamicVO) persistentOC.getValueObject();

			// Each note is fetched again as a persistent entity so that setting the company and
			// load number on it is saved.
			for (Element nota : notasElem) {
				PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas", XMLUtils.getAttributeAsBigDecimal(nota, "nroUnico"));
				DynamicVO notaVO = (DynamicVO) persistentNota.getValueObject();
				notaVO.setProperty("CODEMP", ordemCargaVO.asBigDecimal("CODEMP"));
				notaVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
				persistentNota.setValueObject((EntityVO) notaVO);
			}

			// The response returns the company and the new load number.
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codEmp", ordemCargaVO.asBigDecimal("CODEMP"));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "ordemCarga", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Property names listed here are never copied from the order or route onto the load.
	 */
	private static ArrayList<String> CAMPOS_NAO_COPIAR_OC = new ArrayList<>();

	/**
	 * Each matching header is stamped with the acting user before it is removed.
	 */
	public static void cancelarPedido(BigDecimal nuNota, BigDecimal usuarioLogado, EntityFacade dwfFacade) throws Exception {

		try {

			Collection<PersistentLocalEntity> notas = dwfFacade.findByDynamicFinder(
					new FinderWrapper("CabecalhoNota", "this.NUNOTA = ?", new Object[]{nuNota}));

			Iterator cabIterator = notas.iterator();
			while (cabIterator.hasNext()) {
				PersistentLocalEntity cabEntity = (PersistentLocalEntity) cabIterator.next();
				DynamicVO notaVO = (DynamicVO) cabEntity.getValueObject();
				notaVO.setProperty("CODUSU", usuarioLogado);
				cabEntity.setValueObject((EntityVO) notaVO);
				cabEntity.remove();
			}

		} catch (Exception e) {
			throw e;
		}
	}

}

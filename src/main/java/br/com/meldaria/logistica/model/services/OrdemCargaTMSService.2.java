package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DefaultReferenceProxy;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jdom.Element;

public class OrdemCargaTMSService {

	/**
	 * Names of properties never copied from the order, route or loading-order records into the new
	 * transport order. Nothing in this class adds to it, so those copies skip no names unless
	 * other code fills it.
	 */
	private static ArrayList<String> CAMPOS_NAO_COPIAR_OC = new ArrayList();

	/**
	 * Builds a transport order from the selected invoices: it creates the route and its
	 * delivery sequence, copies matching data into the order, and then links the invoices
	 * to the new order.
	 */
	public void gerarViagemNotas() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codEmp");
			final BigDecimal codVeiculo = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codVeiculo");
			final BigDecimal codTipoViagem = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codTipoViagem");
			final BigDecimal codGerRisco = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codGerRisco");

			final Timestamp dtPrevEntrega = XMLUtils.getRequiredAttributeAsTimestamp(paramsElem, "dtPrevisaoEntrega");
			final String tipoPedagio = XMLUtils.getAttributeAsString(paramsElem, "tipoPedagio");

			final List<Element> notasElem = paramsElem.getChildren("notas");
			final Collection<DynamicVO> notasVO = new ArrayList();
			// Single-slot array so the anonymous transaction block can hand the created order back
			// to the enclosing method, since a captured local must be effectively final.
			final DynamicVO[] ordemCargaCriada = new DynamicVO[1];

			// First transaction: create the route, its delivery sequence and the transport order.
			// The invoices are linked in a second transaction, so a failure while linking leaves
			// the route and order already committed.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					BigDecimal codParc = null;
					BigDecimal codParcRem = null;
					BigDecimal codParcDest = null;
					BigDecimal codProdPrincipal = null;
					BigDecimal maiorPeso = BigDecimal.ZERO;
					BigDecimal qtdVolTotal = BigDecimal.ZERO;
					BigDecimal vlrSeguro = BigDecimal.ZERO;
					BigDecimal vlrFrete = BigDecimal.ZERO;
					BigDecimal vlrPedagio = BigDecimal.ZERO;
					BigDecimal nuPed = null;
					BigDecimal seqRoteiro = null;
					BigDecimal nuOrdem = null;
					BigDecimal cidOrigem = null;
					BigDecimal cidDestino = null;
					// Starts above any expected delivery sequence so the first invoice always
					// becomes the earliest stop. A sequence of 10000 or more would never replace
					// it and would leave the origin city null.
					BigDecimal menorSeqEntrega = BigDecimal.valueOf(10000L);
					BigDecimal maiorSeqEntrega = BigDecimal.ZERO;
					boolean mesmoRemetente = true;
					boolean mesmoDestino = true;
					boolean mesmoParceiro = true;
					// Each flag stays true only while every invoice carries the same value. The
					// first invoice seeds the reference value and later ones compare against it.
					boolean mesmaOrdem = true;
					boolean mesmoPedido = true;
					boolean mesmaSequencia = true;
					Collection<DynamicVO> composicoes = dwfEntityFacade
							.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?",
									new Object[] { codVeiculo }));
					// The order needs the vehicle's composition for the trailers and main driver.
					// Only the first match is used when several exist.
					if (composicoes.size() == 0) {
						throw new Exception("Não foi localizado uma composição para este veículo.");
					}

					DynamicVO composicaoVO = (DynamicVO) composicoes.iterator().next();
					if (composicaoVO.asBigDecimal("CODMOTPRINC") == null) {
						throw new Exception("O motorista não foi informado na composição deste veículo.");
					}

					// The TMS configuration is read as the single row with key 1. It supplies the
					// product codes used to total insurance and freight.
					DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
							BigDecimal.ONE);
					Map<BigDecimal, BigDecimal> sequenciaEntregas = new LinkedHashMap();
					for (Element notaElem : notasElem) {
						// A missing SEQENTREGA attribute yields null, and the intValue comparisons
						// below would then throw.
						BigDecimal seqEntrega = XMLUtils.getAttributeAsBigDecimal(notaElem, "SEQENTREGA");
						PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas",
								XMLUtils.getAttributeAsBigDecimal(notaElem, "NROUNICO"));
						DynamicVO notaVO = (DynamicVO) persistentNota.getValueObject();
						notaVO.setProperty("SEQENTREGA", seqEntrega);
						persistentNota.setValueObject((EntityVO) notaVO);
						DynamicVO cteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
								notaVO.asBigDecimal("NUNOTACTE"));
						qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));
						// The product of the heaviest invoice becomes the order's main product. A
						// tie keeps the earlier invoice.
						if (maiorPeso.doubleValue() < notaVO.asDouble("PESOTOT")) {
							maiorPeso = notaVO.asBigDecimalOrZero("PESOTOT");
							codProdPrincipal = cteVO.asBigDecimal("CODPRODPRED");
						}

						// The delivery partner overrides the addressee when it is set to a nonzero
						// value.
						BigDecimal codParcDestinatario = notaVO.asBigDecimalOrZero("CODPARCENT");
						if (codParcDestinatario.intValue() == 0) {
							codParcDestinatario = notaVO.asBigDecimal("CODPARCDEST");
						}

						DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
								codParcDestinatario);
						// The earliest stop defines the origin city. The CT-e start city is used
						// first, then the sender's city; the collection partner takes precedence
						// over the sender.
						if (menorSeqEntrega.intValue() > seqEntrega.intValue()) {
							menorSeqEntrega = seqEntrega;
							BigDecimal codParcRemetente = notaVO.asBigDecimalOrZero("CODPARCCOL");
							if (codParcRemetente.intValue() == 0) {
								codParcRemetente = notaVO.asBigDecimal("CODPARCREM");
							}

							cidOrigem = cteVO.asBigDecimal("CODCIDINICTE");
							if (cidOrigem == null) {
								DynamicVO parceiroRemetenteVO = (DynamicVO) dwfEntityFacade
										.findEntityByPrimaryKeyAsVO("Parceiro", codParcRemetente);
								cidOrigem = parceiroRemetenteVO.asBigDecimal("CODCID");
							}
						}

						// The latest stop defines the destination city. The CT-e end city is used
						// first, then the delivery partner's city.
						if (maiorSeqEntrega.intValue() < seqEntrega.intValue()) {
							maiorSeqEntrega = seqEntrega;
							cidDestino = cteVO.asBigDecimal("CODCIDFIMCTE");
							if (cidDestino == null) {
								cidDestino = parceiroVO.asBigDecimal("CODCID");
							}
						}

						// Keyed by sequence, so two invoices with the same sequence keep only the
						// last city. Insertion order follows the request, not the sequence values.
						sequenciaEntregas.put(seqEntrega, parceiroVO.asBigDecimal("CODCID"));
						notasVO.add(notaVO);
						// A null value from the first invoice leaves the reference unset, so the
						// next invoice seeds it instead. A later null compares unequal and clears
						// the flag.
						if (codParcRem == null) {
							codParcRem = cteVO.asBigDecimal("CODPARCREMETENTE");
						} else if (!codParcRem.equals(cteVO.asBigDecimal("CODPARCREMETENTE"))) {
							mesmoRemetente = false;
						}

						if (codParcDest == null) {
							codParcDest = cteVO.asBigDecimal("CODPARCDEST");
						} else if (!codParcDest.equals(cteVO.asBigDecimal("CODPARCDEST"))) {
							mesmoDestino = false;
						}

						if (codParc == null) {
							codParc = cteVO.asBigDecimal("CODPARC");
						} else if (!codParc.equals(cteVO.asBigDecimal("CODPARC"))) {
							mesmoParceiro = false;
						}

						if (nuPed == null) {
							nuPed = notaVO.asBigDecimal("NUPED");
						} else if (!nuPed.equals(notaVO.asBigDecimal("NUPED"))) {
							mesmoPedido = false;
						}

						if (seqRoteiro == null) {
							seqRoteiro = notaVO.asBigDecimal("SEQROTEIRO");
						} else if (!seqRoteiro.equals(notaVO.asBigDecimal("SEQROTEIRO"))) {
							mesmaSequencia = false;
						}

						if (nuOrdem == null) {
							nuOrdem = notaVO.asBigDecimal("NUORDEM");
						} else if (!nuOrdem.equals(notaVO.asBigDecimal("NUORDEM"))) {
							mesmaOrdem = false;
						}

						// Insurance and freight are the net item totals of the CT-e lines whose
						// product matches the configured service. Example: VLRTOT 100, VLRDESC 10,
						// VLRREPRED 0, VLRSUBST 5 and VLRIPI 2 give 97. No matching lines count as
						// zero.
						vlrSeguro = vlrSeguro
								.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(
										"SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE",
										"NUNOTA = ? AND CODPROD = ?", new Object[] { cteVO.asBigDecimal("NUNOTA"),
												configTmsVO.asBigDecimalOrZero("CODPRODSERVSEGURO") })));
						vlrFrete = vlrFrete
								.add(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(
										"SUM(VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI)", "TGFITE",
										"NUNOTA = ? AND CODPROD = ?", new Object[] { cteVO.asBigDecimal("NUNOTA"),
												configTmsVO.asBigDecimalOrZero("CODPRODSERVFRETE") })));
					}

					DynamicVO cidadeOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade",
							cidOrigem);
					DynamicVO cidadeDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade",
							cidDestino);
					// A new route is created on every call, even when an identical route already
					// exists.
					DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Rota");
					rotaVO.setProperty("ATIVO", "S");
					rotaVO.setProperty("DESCRROTA",
							cidadeOrigemVO.asString("NOMECID") + "-" + cidadeOrigemVO.asString("UnidadeFederativa.UF")
									+ " para " + cidadeDestinoVO.asString("NOMECID") + "-"
									+ cidadeDestinoVO.asString("UnidadeFederativa.UF"));
					rotaVO.setProperty("CODCIDORIG", cidOrigem);
					rotaVO.setProperty("CODCIDDEST", cidDestino);
					// The round-trip flag is set only for the toll type "IV".
					rotaVO.setProperty("IDAEVOLTA", "IV".equals(tipoPedagio) ? "S" : "N");
					PersistentLocalEntity persistent = dwfEntityFacade.createEntity("Rota", (EntityVO) rotaVO);
					rotaVO = (DynamicVO) persistent.getValueObject();
					// Tracks cities already on the route so each city gets one stop. The origin is
					// stop 0 and later repeats are skipped.
					HashSet<BigDecimal> cidadesRota = new HashSet();
					cidadesRota.add(cidOrigem);
					DynamicVO entregaVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("SequenciaEntrega");
					entregaVO.setProperty("CODROTA", rotaVO.asBigDecimal("CODROTA"));
					entregaVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
					entregaVO.setProperty("CODCID", cidOrigem);
					dwfEntityFacade.createEntity("SequenciaEntrega", (EntityVO) entregaVO);
					Iterator<Map.Entry<BigDecimal, BigDecimal>> entregasIte = sequenciaEntregas.entrySet().iterator();

					while (entregasIte.hasNext()) {
						Map.Entry<BigDecimal, BigDecimal> entry = entregasIte.next();
						if (!cidadesRota.contains(entry.getValue())) {
							cidadesRota.add(entry.getValue());
							entregaVO = (DynamicVO) dwfEntityFacade
									.getDefaultValueObjectInstance("SequenciaEntrega");
							entregaVO.setProperty("CODROTA", rotaVO.asBigDecimal("CODROTA"));
							entregaVO.setProperty("SEQUENCIA", entry.getKey());
							entregaVO.setProperty("CODCID", entry.getValue());
							dwfEntityFacade.createEntity("SequenciaEntrega", (EntityVO) entregaVO);
						}
					}

					BigDecimal codRota = rotaVO.asBigDecimal("CODROTA");
					DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("OrdemCarga");
					Iterator<VOProperty> ite;
					VOProperty prop;
					String propName;
					// Order of the copy blocks matters: the loading order overwrites the route,
					// which overwrites the order record. Non-null values from the later source
					// win.
					if (mesmoPedido) {
						DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido",
								new Object[] { nuPed });
						ite = pedidoVO.iterator();

						while (ite.hasNext()) {
							prop = ite.next();
							propName = prop.getName();
							// References, properties the transport order lacks, nulls and excluded
							// names are skipped. Only plain shared columns are copied.
							if (!(prop.getValue() instanceof DefaultReferenceProxy)
									&& ordemCargaVO.containsProperty(propName) && prop.getValue() != null
									&& !OrdemCargaTMSService.CAMPOS_NAO_COPIAR_OC.contains(propName)) {
								ordemCargaVO.setProperty(propName, prop.getValue());
							}
						}

						ordemCargaVO.setProperty("NUPED", nuPed);
					}

					// The route key also includes nuPed, so this lookup assumes a single order as
					// well.
					if (mesmaSequencia) {
						DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro",
								new Object[] { nuPed, seqRoteiro });
						ite = roteiroVO.iterator();

						while (ite.hasNext()) {
							prop = ite.next();
							propName = prop.getName();
							if (!(prop.getValue() instanceof DefaultReferenceProxy)
									&& ordemCargaVO.containsProperty(propName) && prop.getValue() != null
									&& !OrdemCargaTMSService.CAMPOS_NAO_COPIAR_OC.contains(propName)) {
								ordemCargaVO.setProperty(propName, prop.getValue());
							}
						}

						ordemCargaVO.setProperty("SEQROTEIRO", seqRoteiro);
					}

					// The loading-order step is skipped when invoices have no NUORDEM at all.
					if (mesmaOrdem && nuOrdem != null) {
						DynamicVO ordemVO = (DynamicVO) dwfEntityFacade
								.findEntityByPrimaryKeyAsVO("TmsOrdemCarregamento", new Object[] { nuOrdem });
						ite = ordemVO.iterator();

						while (ite.hasNext()) {
							prop = ite.next();
							propName = prop.getName();
							if (!(prop.getValue() instanceof DefaultReferenceProxy)
									&& ordemCargaVO.containsProperty(propName) && prop.getValue() != null
									&& !OrdemCargaTMSService.CAMPOS_NAO_COPIAR_OC.contains(propName)) {
								ordemCargaVO.setProperty(propName, prop.getValue());
							}
						}

						ordemCargaVO.setProperty("NUORDEM", nuOrdem);
					}

					if (mesmoParceiro) {
						ordemCargaVO.setProperty("CODPARCCLI", codParc);
					}

					if (mesmoRemetente) {
						ordemCargaVO.setProperty("CODPARCREM", codParcRem);
					}

					if (mesmoDestino) {
						ordemCargaVO.setProperty("CODPARCDEST", codParcDest);
					}

					DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", codVeiculo);
					ordemCargaVO.setProperty("CODEMP", codEmp);
					ordemCargaVO.setProperty("CODVEICULO", codVeiculo);
					ordemCargaVO.setProperty("CODCENCUS", veiculoVO.asBigDecimal("CODCENCUS"));
					ordemCargaVO.setProperty("CODVEI1", composicaoVO.asBigDecimal("CARRETA1"));
					ordemCargaVO.setProperty("CODVEI2", composicaoVO.asBigDecimal("CARRETA2"));
					ordemCargaVO.setProperty("CODVEI3", composicaoVO.asBigDecimal("CARRETA3"));
					ordemCargaVO.setProperty("CODPARCMOTORISTA", composicaoVO.asBigDecimal("CODMOTPRINC"));
					ordemCargaVO.setProperty("CODPROD", codProdPrincipal);
					// dtPrevEntrega is read with a required getter, so the fallback to the current
					// time applies only if that getter returns null.
					ordemCargaVO.setProperty("DHPREVCGD", dtPrevEntrega == null ? TimeUtils.getNow() : dtPrevEntrega);
					ordemCargaVO.setProperty("QTDTOT", qtdVolTotal);
					ordemCargaVO.setProperty("VLRSEGURO", vlrSeguro);
					// vlrPedagio is never added to, so the toll total is always zero here.
					ordemCargaVO.setProperty("VLRPEDAGIOTOT", vlrPedagio);
					ordemCargaVO.setProperty("VLRFRETE", vlrFrete);
					ordemCargaVO.setProperty("STATUS", "INCLUSO");
					ordemCargaVO.setProperty("CODCIDORIGEM", cidOrigem);
					ordemCargaVO.setProperty("CODCIDDESTINO", cidDestino);
					ordemCargaVO.setProperty("CODTIPOVIAGEM", codTipoViagem);
					ordemCargaVO.setProperty("CODROTA", codRota);
					ordemCargaVO.setProperty("TIPOPEDAGIOMOT", tipoPedagio);
					ordemCargaVO.setProperty("CODPARCGERRISCO", codGerRisco);
					// Insurance data comes from the customer partner, and the company is used only
					// when the customer supplied no insurer. asInt treats an absent customer as
					// not greater than zero.
					if (ordemCargaVO.asInt("CODPARCCLI") > 0) {
						DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
								ordemCargaVO.asBigDecimal("CODPARCCLI"));
						ordemCargaVO.setProperty("CODPARCSEG", parcVO.asBigDecimal("CODPARCSEG"));
						ordemCargaVO.setProperty("APOLICE", parcVO.asString("APOLICE"));
						ordemCargaVO.setProperty("RESPONSAVELSEGURO", parcVO.asString("RESPONSAVELSEGURO"));
					}

					if (ordemCargaVO.asBigDecimal("CODPARCSEG") == null && ordemCargaVO.asInt("CODEMP") > 0) {
						DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
								ordemCargaVO.asBigDecimal("CODEMP"));
						ordemCargaVO.setProperty("CODPARCSEG", empVO.asBigDecimal("CODPARCSEG"));
						ordemCargaVO.setProperty("APOLICE", empVO.asString("APOLICE"));
						ordemCargaVO.setProperty("RESPONSAVELSEGURO", empVO.asString("RESPONSAVELSEGURO"));
					}

					PersistentLocalEntity persistentOC = dwfEntityFacade.createEntity("OrdemCarga",
							(EntityVO) ordemCargaVO);
					// The value object is reloaded after create so that generated keys such as
					// ORDEMCARGA are available to the second transaction.
					ordemCargaVO = (DynamicVO) persistentOC.getValueObject();
					ordemCargaCriada[0] = ordemCargaVO;
				}
			});
			final DynamicVO ordemCargaVO = ordemCargaCriada[0];
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					HashSet<BigDecimal> composicoesVinculadas = new HashSet();
					// This session flag is set to false before the linked records are updated. Any
					// listener that reads it is expected to skip freight recalculation.
					JapeSession.putProperty("me.handz.pode.atualizar.valor.frete", Boolean.FALSE);
					Iterator<DynamicVO> notasIte = notasVO.iterator();

					while (notasIte.hasNext()) {
						DynamicVO notaVO = notasIte.next();
						PersistentLocalEntity persistentCte = dwfEntityFacade.findEntityByPrimaryKey(
								"CabecalhoNota", notaVO.asBigDecimal("NUNOTACTE"));
						DynamicVO cteVO = (DynamicVO) persistentCte.getValueObject();
						// Several invoices can share one CT-e. Composition and call-center links
						// are created once per CT-e, while every invoice is still updated.
						if (!composicoesVinculadas.contains(notaVO.asBigDecimal("NUNOTACTE"))) {
							composicoesVinculadas.add(notaVO.asBigDecimal("NUNOTACTE"));
							DynamicVO composicaoCteVO = (DynamicVO) dwfEntityFacade
									.getDefaultValueObjectInstance("TmsComposicaoCte");
							composicaoCteVO.setProperty("CODEMP", codEmp);
							composicaoCteVO.setProperty("ORDEMCARGA",
									ordemCargaVO.asBigDecimal("ORDEMCARGA"));
							composicaoCteVO.setProperty("NUNOTA", cteVO.asBigDecimal("NUNOTA"));
							dwfEntityFacade.createEntity("TmsComposicaoCte", (EntityVO) composicaoCteVO);
							Collection<PersistentLocalEntity> callCenter = dwfEntityFacade
									.findByDynamicFinder(new FinderWrapper("TmsCallCenter", "this.NUNOTA = ?",
											new Object[] { cteVO.asBigDecimal("NUNOTA") }));
							Iterator<PersistentLocalEntity> callCenterIte = callCenter.iterator();

							while (callCenterIte.hasNext()) {
								PersistentLocalEntity persistentLocal = callCenterIte.next();
								DynamicVO callCenterVO = (DynamicVO) persistentLocal.getValueObject();
								callCenterVO.setProperty("ORDEMCARGA",
										ordemCargaVO.asBigDecimal("ORDEMCARGA"));
								callCenterVO.setProperty("CODPARCANTT",
										ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
								callCenterVO.setProperty("CODMOTORISTA",
										ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
								callCenterVO.setProperty("CODVEICULO",
										ordemCargaVO.asBigDecimal("CODVEICULO"));
								persistentLocal.setValueObject((EntityVO) callCenterVO);
							}
						}

						PersistentLocalEntity persistentNota = dwfEntityFacade.findEntityByPrimaryKey("TmsNotas",
								notaVO.asBigDecimal("NROUNICO"));
						// The invoice is reloaded here, because the copy collected in the first
						// transaction is stale after that commit.
						notaVO = (DynamicVO) persistentNota.getValueObject();
						notaVO.setProperty("CODEMP", ordemCargaVO.asBigDecimal("CODEMP"));
						notaVO.setProperty("ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
						persistentNota.setValueObject((EntityVO) notaVO);
					}
				}
			});
			// The created order's company and number are returned to the caller in the response
			// body.
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codEmp", ordemCargaVO.asBigDecimal("CODEMP"));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "ordemCarga", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
		} finally {
			JapeSession.close(hnd);
		}

	}
}

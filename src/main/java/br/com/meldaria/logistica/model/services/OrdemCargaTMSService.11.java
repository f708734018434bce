package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.OrdemCargaTMSHelper;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ClientEvent;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.jdom.Element;

public class OrdemCargaTMSService {
	/**
	 * Shared pattern for the dates sent in the header (DTNEG and DTPREVENT), in the day/month/year
	 * form the central expects.
	 */
	private static final SimpleDateFormat ddMMyyyySkw = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Fixed weight counted for each pallet note in place of that note's own weight, unless the
	 * route sets USAPESONOTAPALLET to 'S'.
	 */
	public static final BigDecimal PESO_PALLET = BigDecimal.valueOf(0.010);

	/**
	 * One service line of the document, built in memory so it can be checked and rounded before it
	 * becomes an "item" XML element.
	 */
	private class ItemData {
		BigDecimal codProd;
		BigDecimal qtdNeg;
		BigDecimal vlrUnit;
		BigDecimal vlrTot;
	}

	/**
	 * Builds the CT-e, NFS-e or order for one trip. It resolves the parties and cities, creates
	 * the header through the commercial central, inserts the freight line plus toll,
	 * extra-delivery, insurance, query, ad valorem, TDE and distance-table lines, and then adds
	 * ICMS or ISS lines when the route does not include them. Returns the new NUNOTA. Any failed
	 * check throws, and the JDBC session is always closed.
	 */
	private BigDecimal gerarCteNfse(DynamicVO ordemCargaVO, DynamicVO roteiroVO, Collection<DynamicVO> notas,
			BigDecimal aliquotaRateio, BigDecimal aliquotaPedagio, int qtdEntregas, BigDecimal aliquotaAdicionalEntrega,
			BigDecimal aliquotaSeguro, BigDecimal aliquotaConsulta) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			BigDecimal codEmp = ordemCargaVO.asBigDecimal("CODEMP");
			BigDecimal ordemCarga = ordemCargaVO.asBigDecimal("ORDEMCARGA");
			DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
					BigDecimal.ONE);
			if (roteiroVO.asBigDecimal("CODTIPOPER") == null) {
				throw new Exception("Para gerar o CT-e/NFS-e, \u00e9 necess\u00e1rio informar informar o 'Tipo de Opera\u00e7\u00e3o' no Roteiro do pedido.");
			}
			// A trip may have only one document for this operation type, unless GERARMAISCTEVIAGEM
			// is 'S'. The check is skipped when the document has no ORDEMCARGA.
			if (!"S".equals(configTmsVO.asString("GERARMAISCTEVIAGEM")) && ordemCarga != null) {
				Collection ctes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota",
						"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODTIPOPER = ?",
						new Object[] { codEmp, ordemCarga, roteiroVO.asBigDecimal("CODTIPOPER") }));
				if (ctes.size() > 0) {
					throw new Exception("Viagem j\u00e1 possui CT-e/NFS-e Gerado. N\u00e3o \u00e9 permitido gerar mais de um CT-e/NFS-e para cada viagem.");
				}
			}
			DynamicVO topNFSeVO = null;
			DynamicVO topVO = roteiroVO.asDymamicVO("TipoOperacao");
			String serie = StringUtils.getNullAsEmpty(roteiroVO.asString("SERIE"));
			String serieNFSe = roteiroVO.asString("SERIENFSE");
			if (roteiroVO.asBigDecimal("CODTIPOPERNFSE") != null) {
				Collection<DynamicVO> tops = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao",
						"this.CODTIPOPER = ? ", new Object[] { roteiroVO.asBigDecimal("CODTIPOPERNFSE") }));
				// The first operation type found is used. If CODTIPOPERNFSE matches no row, next()
				// throws here.
				topNFSeVO = (DynamicVO) tops.iterator().next();
			}
			if (topVO == null) {
				throw new Exception("Para gerar o CT-e/NFS-e, \u00e9 necess\u00e1rio informar informar o 'Tipo de Opera\u00e7\u00e3o' v\u00e1lida no Roteiro do pedido.");
			}
			if (notas.size() == 0) {
				throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e/NFS-e. N\u00e3o foi localizado nenhuma nota de mercadoria para esta viagem.");
			}
			BigDecimal nuNota = null;
			BigDecimal codParc = getPagador(ordemCargaVO, roteiroVO, notas);
			if (codParc == null) {
				throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e/NFS-e. N\u00e3o localizamos parceiro pagador do CT-e/NFS-e.");
			}
			BigDecimal codTipNeg = roteiroVO.asBigDecimal("CODTIPVENDA");
			// A null or zero negotiation type counts as not set, so the payer's suggested outgoing
			// type is tried first. The config default for the document kind is tried later, at the
			// TIPMOV/NFSE branch.
			if (BigDecimalUtil.getValueOrZero(codTipNeg).intValue() == 0) {
				Collection<DynamicVO> complementos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ComplementoParc",
						"this.CODPARC = ?", new Object[] { codParc }));
				if (complementos.size() > 0) {
					DynamicVO complementoVO = (DynamicVO) complementos.iterator().next();
					codTipNeg = complementoVO.asBigDecimal("SUGTIPNEGSAID");
				}
			}
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",
					ordemCargaVO.asBigDecimal("CODVEICULO"));
			// Runs before any record is written, so a failure here leaves nothing to undo.
			validarXMLCaramuru(dwfEntityFacade, ordemCargaVO, roteiroVO);
			BigDecimal codCidOrigem = null;
			BigDecimal codCidDestino = null;
			BigDecimal codParcRemetente = null;
			BigDecimal codParcDestino = null;
			BigDecimal codParcEntrega = null;
			BigDecimal codParcColeta = null;
			// With USAREMDESTROT = 'S' the trip's own parties are ignored and every party comes
			// from the route or the notes.
			if (!"S".equals(roteiroVO.asString("USAREMDESTROT"))) {
				codParcRemetente = ordemCargaVO.asBigDecimal("CODPARCREM");
				codParcDestino = ordemCargaVO.asBigDecimalOrZero("CODPARCDEST");
				codParcEntrega = ordemCargaVO.asBigDecimal("CODPARCENT");
				codParcColeta = ordemCargaVO.asBigDecimal("CODPARCCOL");
			}
			// Remetente: viagem, depois roteiro, depois notas (todas com o mesmo remetente)
			if (codParcRemetente == null) {
				codParcRemetente = roteiroVO.asBigDecimal("CODPARCREM");
				if (codParcRemetente == null) {
					// The first note sets the sender and the origin city. Every later note must
					// have the same sender, and a note with no sender fails the whole run.
					for (DynamicVO notaVO : notas) {
						if (notaVO.asBigDecimal("CODPARCREM") == null) {
							throw new Exception(String.format("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e, n\u00e3o foi localizado o parceiro remetente para a nota %s.",
									notaVO.asBigDecimal("NUMNOTA")));
						}
						if (codParcRemetente == null) {
							codParcRemetente = notaVO.asBigDecimal("CODPARCREM");
							DynamicVO parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
									new Object[] { codParcRemetente });
							codCidOrigem = parceiroRemVO.asBigDecimal("CODCID");
							continue;
						}
						if (!codParcRemetente.equals(notaVO.asBigDecimal("CODPARCREM"))) {
							throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e/NFs-e, pois localizamos mais de um remetente para as notas.");
						}
					}
				} else {
					DynamicVO parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							new Object[] { codParcRemetente });
					codCidOrigem = parceiroRemVO.asBigDecimal("CODCID");
				}
			} else {
				DynamicVO parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParcRemetente });
				codCidOrigem = parceiroRemVO.asBigDecimal("CODCID");
			}
			// Destinatário: viagem, depois roteiro, depois notas
			if (codParcDestino != null && codParcDestino.intValue() != 0) {
				DynamicVO parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParcDestino });
				codCidDestino = parceiroDestVO.asBigDecimal("CODCID");
			} else {
				codParcDestino = roteiroVO.asBigDecimalOrZero("CODPARCDEST");
				if (codParcDestino.intValue() == 0) {
					// Same rule as for the sender. A later note also passes if its delivery
					// partner (CODPARCENT) matches the chosen recipient.
					for (DynamicVO notaVO : notas) {
						if (notaVO.asBigDecimal("CODPARCDEST") == null) {
							throw new Exception(String.format("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e, n\u00e3o foi localizado o parceiro destinat\u00e1rio para a nota %s.",
									notaVO.asBigDecimal("NUMNOTA")));
						}
						if (codParcDestino.intValue() == 0) {
							codParcDestino = notaVO.asBigDecimalOrZero("CODPARCDEST");
							DynamicVO parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
									new Object[] { codParcDestino });
							codCidDestino = parceiroDestVO.asBigDecimal("CODCID");
							continue;
						}
						// A note passes if either its delivery partner or its recipient equals the
						// recipient taken from the first note.
						if (!codParcDestino.equals(notaVO.asBigDecimalOrZero("CODPARCENT"))
								&& !codParcDestino.equals(notaVO.asBigDecimalOrZero("CODPARCDEST"))) {
							throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e/NFs-e, pois localizamos mais de um destinat\u00e1rio para as notas.");
						}
					}
				} else {
					DynamicVO parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							new Object[] { codParcDestino });
					codCidDestino = parceiroDestVO.asBigDecimal("CODCID");
				}
			}
			// Parceiro de coleta sobrepõe a cidade de origem
			if (codParcColeta == null) {
				codParcColeta = roteiroVO.asBigDecimal("CODPARCCOL");
				if (codParcColeta == null) {
					// Notes without a collection partner are skipped until one is found. After
					// that, every later note must carry that same partner, so a later null also
					// fails. The collection partner's city replaces the origin city.
					for (DynamicVO notaVO : notas) {
						if (codParcColeta == null) {
							codParcColeta = notaVO.asBigDecimal("CODPARCCOL");
							if (codParcColeta != null) {
								DynamicVO parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
										new Object[] { codParcColeta });
								codCidOrigem = parceiroRemVO.asBigDecimal("CODCID");
							}
							continue;
						}
						if (!codParcColeta.equals(notaVO.asBigDecimal("CODPARCCOL"))) {
							throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e/NFs-e, pois localizamos mais de um parceiro coleta para as notas.");
						}
					}
				} else {
					DynamicVO parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							new Object[] { codParcColeta });
					codCidOrigem = parceiroDestVO.asBigDecimal("CODCID");
				}
			} else {
				DynamicVO parceiroDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParcColeta });
				codCidOrigem = parceiroDestVO.asBigDecimal("CODCID");
			}
			// Parceiro de entrega sobrepõe a cidade de destino
			if (codParcEntrega == null) {
				codParcEntrega = roteiroVO.asBigDecimal("CODPARCENT");
				if (codParcEntrega == null) {
					// Same rule as for the collection partner. The delivery partner's city
					// replaces the destination city.
					for (DynamicVO notaVO : notas) {
						if (codParcEntrega == null) {
							codParcEntrega = notaVO.asBigDecimal("CODPARCENT");
							if (codParcEntrega != null) {
								DynamicVO parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
										new Object[] { codParcEntrega });
								codCidDestino = parceiroRemVO.asBigDecimal("CODCID");
							}
							continue;
						}
						if (!codParcEntrega.equals(notaVO.asBigDecimal("CODPARCENT"))) {
							throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e/NFs-e, pois localizamos mais de um parceiro entrega para as notas.");
						}
					}
				} else {
					DynamicVO parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							new Object[] { codParcEntrega });
					codCidDestino = parceiroRemVO.asBigDecimal("CODCID");
				}
			} else {
				DynamicVO parceiroRemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParcEntrega });
				codCidDestino = parceiroRemVO.asBigDecimal("CODCID");
			}
			BigDecimal vlrMercadoria = BigDecimal.ZERO;
			BigDecimal pesoTotal = ordemCargaVO.asBigDecimalOrZero("PESOTOTAL");
			BigDecimal pesoNotas = BigDecimal.ZERO;
			BigDecimal qtdM3 = BigDecimal.ZERO;
			BigDecimal qtdVolTotal = BigDecimal.ZERO;
			Timestamp dtPrevChegada = null;
			BigDecimal seqEntrega = BigDecimal.ZERO;
			// Pallet notes (when the route does not weigh them) add only PESO_PALLET and are left
			// out of value, volume, m3 and dates. The earliest expected delivery date among the
			// notes is kept.
			for (DynamicVO notaVO : notas) {
				boolean usarNota = true;
				if (!"S".equals(roteiroVO.asString("USAPESONOTAPALLET")) && "S".equals(notaVO.asString("NOTAPALLET"))) {
					usarNota = false;
					pesoNotas = pesoNotas.add(PESO_PALLET);
				}
				if (usarNota) {
					// TIPOPESO 'LIQ' sums net weight. Any other value sums gross weight.
					if ("LIQ".equals(roteiroVO.asString("TIPOPESO"))) {
						pesoNotas = pesoNotas.add(notaVO.asBigDecimalOrZero("PESOLIQ"));
					} else {
						pesoNotas = pesoNotas.add(notaVO.asBigDecimalOrZero("PESOTOT"));
					}
					vlrMercadoria = vlrMercadoria.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
					qtdM3 = qtdM3.add(notaVO.asBigDecimalOrZero("QTDM3"));
					qtdVolTotal = qtdVolTotal.add(notaVO.asBigDecimalOrZero("QTDVOL"));
					if (dtPrevChegada == null || notaVO.asTimestamp("DTPREVENT") != null
							&& notaVO.asTimestamp("DTPREVENT").compareTo(dtPrevChegada) < 0) {
						dtPrevChegada = notaVO.asTimestamp("DTPREVENT");
					}
					if (seqEntrega != null && seqEntrega.intValue() <= notaVO.asInt("SEQENTREGA")) {
						continue;
					}
					seqEntrega = notaVO.asBigDecimalOrZero("SEQENTREGA");
				}
			}
			// When USAPESONOTA is 'S' the trip's PESOTOTAL is kept. Otherwise the summed note
			// weight replaces it.
			if (!"S".equals(roteiroVO.asString("USAPESONOTA"))) {
				pesoTotal = pesoNotas;
			}
			if (dtPrevChegada == null) {
				dtPrevChegada = ordemCargaVO.asTimestamp("DHPREVCGD");
			}
			// When this config flag is on, cities set on the trip override every city derived from
			// the parties above.
			if ("S".equals(configTmsVO.asString("USAINIFINDAVIAGEM"))) {
				if (ordemCargaVO.asBigDecimal("CODCIDORIGEM") != null) {
					codCidOrigem = ordemCargaVO.asBigDecimal("CODCIDORIGEM");
				}
				if (ordemCargaVO.asBigDecimal("CODCIDDESTINO") != null) {
					codCidDestino = ordemCargaVO.asBigDecimal("CODCIDDESTINO");
				}
			}
			if (codCidOrigem == null || codCidDestino == null) {
				throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e/NFS-e. \u00c9 necess\u00e1rio informar a Cidade de Origem e Destino na Viagem.");
			}
			// Transporte dentro da mesma cidade usa a TOP de NFS-e
			if (topNFSeVO != null && codCidOrigem.equals(codCidDestino)) {
				topVO = topNFSeVO;
				serie = serieNFSe;
				// Route toll is cleared for same-city NFS-e unless USANFSERATPED is 'S'.
				if (!"S".equals(roteiroVO.asString("USANFSERATPED"))) {
					aliquotaPedagio = BigDecimal.ZERO;
				}
			}
			BigDecimal codServFrete = null;
			BigDecimal codCencus = null;
			boolean validarCidade = true;
			// A custom AD_VALIDACIDCTENFSE column, when present, takes precedence over the
			// standard NAOVALCIDCTENFSE flag.
			if (configTmsVO.containsProperty("AD_VALIDACIDCTENFSE")) {
				validarCidade = "S".equals(configTmsVO.asString("AD_VALIDACIDCTENFSE"));
			} else {
				validarCidade = !"S".equals(configTmsVO.asString("NAOVALCIDCTENFSE"));
			}
			// TIPMOV 'P' uses the order settings; NFSE 'N' uses the NFS-e settings and requires
			// the two cities to be equal; anything else uses the CT-e settings and requires the
			// two cities to differ. In each branch the trip's cost center wins over the config
			// default.
			if ("P".equals(topVO.asString("TIPMOV"))) {
				if (BigDecimalUtil.getValueOrZero(codTipNeg).intValue() == 0) {
					codTipNeg = configTmsVO.asBigDecimal("CODTIPVENDAPED");
				}
				if (codTipNeg == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o pedido. \u00c9 necess\u00e1rio configurar um o Tipo de Negocia\u00e7\u00e3o por parceiro(Sugest\u00e3o Sa\u00edda na aba Tipo Negocia\u00e7\u00e3o) ou o Tipo de Negocia\u00e7\u00e3o do Pedido na tela 'Configura\u00e7\u00e3o' do TMS.");
				}
				codCencus = ordemCargaVO.asBigDecimal("CODCENCUS");
				if (codCencus == null) {
					codCencus = configTmsVO.asBigDecimal("CODCENCUSPED");
					if (codCencus == null) {
						throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o Pedido. \u00c9 necess\u00e1rio configurar o Centro de Resultado padr\u00e3o na tela 'Configura\u00e7\u00e3o' do TMS.");
					}
				}
				codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETEPED");
				if (codServFrete == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o Pedido. \u00c9 necess\u00e1rio configurar o 'Servi\u00e7o de Frete Pedido' na tela 'Configura\u00e7\u00f5es' do TMS .");
				}
			} else if ("N".equals(topVO.asString("NFSE"))) {
				if (BigDecimalUtil.getValueOrZero(codTipNeg).intValue() == 0) {
					codTipNeg = configTmsVO.asBigDecimal("CODTIPVENDANFSE");
				}
				if (codTipNeg == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar a NFS-e. \u00c9 necess\u00e1rio configurar um o Tipo de Negocia\u00e7\u00e3o por parceiro(Sugest\u00e3o Sa\u00edda na aba Tipo Negocia\u00e7\u00e3o) ou o Tipo de Negocia\u00e7\u00e3o da NFS-e na tela 'Configura\u00e7\u00e3o' do TMS.");
				}
				codCencus = ordemCargaVO.asBigDecimal("CODCENCUS");
				if (codCencus == null) {
					codCencus = configTmsVO.asBigDecimal("CODCENCUSNFSE");
					if (codCencus == null) {
						throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o NFS-e. \u00c9 necess\u00e1rio configurar o Centro de Resultado padr\u00e3o na tela 'Configura\u00e7\u00e3o' do TMS.");
					}
				}
				codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETENFSE");
				if (codServFrete == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o NFS-e. \u00c9 necess\u00e1rio configurar o 'Servi\u00e7o de Frete NFS-e' na tela 'Configura\u00e7\u00f5es' do TMS .");
				}
				if (validarCidade && !codCidOrigem.equals(codCidDestino)) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o NFS-e. A Cidade de Origem e Destino devem ser as mesmas.");
				}
			} else {
				if (BigDecimalUtil.getValueOrZero(codTipNeg).intValue() == 0) {
					codTipNeg = configTmsVO.asBigDecimal("CODTIPVENDA");
				}
				if (codTipNeg == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar um o Tipo de Negocia\u00e7\u00e3o por parceiro(Sugest\u00e3o Sa\u00edda na aba Tipo Negocia\u00e7\u00e3o) ou o Tipo de Negocia\u00e7\u00e3o do CT-e na tela 'Configura\u00e7\u00e3o' do TMS.");
				}
				codCencus = ordemCargaVO.asBigDecimal("CODCENCUS");
				if (codCencus == null) {
					codCencus = configTmsVO.asBigDecimal("CODCENCUS");
					if (codCencus == null) {
						throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o Centro de Resultado padr\u00e3o na tela 'Configura\u00e7\u00e3o' do TMS.");
					}
				}
				codServFrete = configTmsVO.asBigDecimal("CODPRODSERVFRETE");
				if (codServFrete == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o 'Servi\u00e7o de Frete' na tela 'Configura\u00e7\u00f5es' do TMS .");
				}
				if (validarCidade && codCidOrigem.equals(codCidDestino)) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. A Cidade de Origem e Destino devem ser diferentes.");
				}
			}
			if (ordemCargaVO.asBigDecimal("CODPROD") == null) {
				throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. O produto principal n\u00e3o foi informado na viagem.");
			}
			DynamicVO mercadoriaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { ordemCargaVO.asBigDecimal("CODPROD") });
			BigDecimal codNat = ordemCargaVO.asBigDecimal("CODNAT");
			// When the trip has no nature code, it comes from the vehicle type, which therefore
			// must be set on the vehicle.
			if (codNat == null) {
				if (veiculoVO.asBigDecimal("CODTIPVEI") == null) {
					throw new Exception(String.format("N\u00e3o foi configurado o tipo de ve\u00edculo para o ve\u00edculo %s-%s.",
							veiculoVO.asBigDecimal("CODVEICULO"), veiculoVO.asString("PLACA")));
				}
				DynamicVO tipoVeiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoVeiculo",
						veiculoVO.asBigDecimal("CODTIPVEI"));
				codNat = tipoVeiculoVO.asBigDecimal("CODNAT");
			}
			DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { codParc });
			// NUNOTA is left empty so the central creates a new header instead of changing an
			// existing one.
			Element elemCabecalho = new Element("Cabecalho");
			XMLUtils.addContentElement(elemCabecalho, "NUNOTA", "");
			XMLUtils.addContentElement(elemCabecalho, "CODEMP", codEmp);
			XMLUtils.addContentElement(elemCabecalho, "CODPARC", codParc);
			XMLUtils.addContentElement(elemCabecalho, "CODEMPNEGOC", ordemCargaVO.asBigDecimal("CODEMPNEGOC"));
			XMLUtils.addContentElement(elemCabecalho, "CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
			XMLUtils.addContentElement(elemCabecalho, "SERIENOTA", serie);
			XMLUtils.addContentElement(elemCabecalho, "CODTIPVENDA", codTipNeg);
			XMLUtils.addContentElement(elemCabecalho, "CODVEND", BigDecimal.ZERO);
			XMLUtils.addContentElement(elemCabecalho, "DTNEG", ddMMyyyySkw.format(TimeUtils.getNow()));
			XMLUtils.addContentElement(elemCabecalho, "TIPMOV", topVO.asString("TIPMOV"));
			XMLUtils.addContentElement(elemCabecalho, "CODCENCUS", codCencus);
			XMLUtils.addContentElement(elemCabecalho, "CODNAT", codNat);
			XMLUtils.addContentElement(elemCabecalho, "CODPROJ", ordemCargaVO.asBigDecimal("CODPROJ"));
			XMLUtils.addContentElement(elemCabecalho, "ORDEMCARGA", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
			XMLUtils.addContentElement(elemCabecalho, "CODPARCDEST", codParcDestino);
			XMLUtils.addContentElement(elemCabecalho, "CODCIDINICTE", codCidOrigem);
			XMLUtils.addContentElement(elemCabecalho, "CODCIDFIMCTE", codCidDestino);
			XMLUtils.addContentElement(elemCabecalho, "CODPARCREMETENTE", codParcRemetente);
			XMLUtils.addContentElement(elemCabecalho, "CODPARCTRANSP", ordemCargaVO.asBigDecimal("CODPARCTRANSP"));
			XMLUtils.addContentElement(elemCabecalho, "CODPARCCONSIGNATARIO", codParcColeta);
			XMLUtils.addContentElement(elemCabecalho, "CODPARCREDESPACHO", codParcEntrega);
			XMLUtils.addContentElement(elemCabecalho, "CODPRODPRED", mercadoriaVO.asBigDecimal("CODPROD"));
			XMLUtils.addContentElement(elemCabecalho, "PRODPRED", mercadoriaVO.asString("DESCRPROD"));
			XMLUtils.addContentElement(elemCabecalho, "CODVEICULO", ordemCargaVO.asBigDecimal("CODVEICULO"));
			XMLUtils.addContentElement(elemCabecalho, "REBOQUE1", veiculoVO.asBigDecimal("CODVEI1"));
			XMLUtils.addContentElement(elemCabecalho, "REBOQUE2", veiculoVO.asBigDecimal("CODVEI2"));
			XMLUtils.addContentElement(elemCabecalho, "REBOQUE3", veiculoVO.asBigDecimal("CODVEI3"));
			XMLUtils.addContentElement(elemCabecalho, "OBSERVACAO", ordemCargaVO.asString("OBSERVACAO"));
			XMLUtils.addContentElement(elemCabecalho, "CTEGLOBAL", roteiroVO.asString("CTEGLOBAL"));
			XMLUtils.addContentElement(elemCabecalho, "SEQCARGA", seqEntrega);
			// Every generated document is sent with CIF_FOB 'S'.
			XMLUtils.addContentElement(elemCabecalho, "CIF_FOB", "S");
			XMLUtils.addContentElement(elemCabecalho, "NUMCONTRATO", ordemCargaVO.asBigDecimal("NUMCONTRATO"));
			XMLUtils.addContentElement(elemCabecalho, "NUFOP", mercadoriaVO.asBigDecimal("NUFOP"));
			XMLUtils.addContentElement(elemCabecalho, "CODCIDPREST", codCidOrigem);
			XMLUtils.addContentElement(elemCabecalho, "CODCID", codCidOrigem);
			XMLUtils.addContentElement(elemCabecalho, "PESOBRUTO", pesoNotas);
			if (dtPrevChegada != null) {
				XMLUtils.addContentElement(elemCabecalho, "DTPREVENT", ddMMyyyySkw.format(dtPrevChegada));
			}
			// Insured cargo value is sent only when the trip's value is positive.
			if (ordemCargaVO.asDouble("VLRMERCADABERBACAO") > 0.0) {
				XMLUtils.addContentElement(elemCabecalho, "VLRCARGAAVERB",
						ordemCargaVO.asBigDecimal("VLRMERCADABERBACAO"));
			}
			if (parceiroVO.asString("RETEMISS") != null) {
				XMLUtils.addContentElement(elemCabecalho, "ISSRETIDO", parceiroVO.asString("RETEMISS"));
			}
			// Custom AD_ fields are copied only when the trip entity defines them, because reading
			// an undefined property is avoided by the containsProperty check.
			if (ordemCargaVO.containsProperty("AD_IDCONTROLE") && ordemCargaVO.asString("AD_IDCONTROLE") != null) {
				XMLUtils.addContentElement(elemCabecalho, "AD_IDCONTROLE", ordemCargaVO.asString("AD_IDCONTROLE"));
			}
			if (ordemCargaVO.containsProperty("AD_NUMPEDREDESPACHO")
					&& ordemCargaVO.asBigDecimal("AD_NUMPEDREDESPACHO") != null) {
				XMLUtils.addContentElement(elemCabecalho, "AD_NUMPEDREDESP",
						ordemCargaVO.asBigDecimal("AD_NUMPEDREDESPACHO"));
				XMLUtils.addContentElement(elemCabecalho, "AD_SEQROTREDESP",
						ordemCargaVO.asBigDecimal("AD_SEQROTREDESP"));
			}
			if (ordemCargaVO.containsProperty("AD_CODLOCAL") && ordemCargaVO.asBigDecimal("AD_CODLOCAL") != null) {
				XMLUtils.addContentElement(elemCabecalho, "AD_CODLOCALARMAZ", ordemCargaVO.asBigDecimal("AD_CODLOCAL"));
			}
			if (ordemCargaVO.containsProperty("AD_PIVOTCONT") && ordemCargaVO.asBigDecimal("AD_PIVOTCONT") != null) {
				XMLUtils.addContentElement(elemCabecalho, "AD_PIVOTCONT", ordemCargaVO.asBigDecimal("AD_PIVOTCONT"));
			}
			CACHelper cacHelper = new CACHelper();
			// Marks the session so header rules treat this insert as coming from the commercial
			// central.
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
			BarramentoRegra barra = cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), elemCabecalho);
			// NUNOTA is read from the first primary key returned by the central. The position of
			// the NUNOTA field in the key descriptors gives its index in the key values.
			EntityPropertyDescriptor[] fds = barra.getState().getDao().getSQLProvider().getPkObjectUID()
					.getFieldDescriptors();
			Collection<EntityPrimaryKey> pksEnvolvidas = barra.getDadosBarramento().getPksEnvolvidas();
			EntityPrimaryKey cabKey = (EntityPrimaryKey) pksEnvolvidas.iterator().next();
			for (int i = 0; i < fds.length; i++) {
				EntityPropertyDescriptor cabEntity = fds[i];
				if ("NUNOTA".equals(cabEntity.getField().getName())) {
					nuNota = new BigDecimal(cabKey.getValues()[i].toString());
				}
			}
			if (nuNota == null) {
				throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e");
			}
			// Clears cached headers so the lookups below see the header just created.
			dwfEntityFacade.clearSessionCache("CabecalhoNota");
			DynamicVO pedidoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido",
					new Object[] { roteiroVO.asBigDecimal("NUPED") });
			inserirDadosCTe(dwfEntityFacade, pedidoVO, ordemCargaVO, nuNota, notas, pesoTotal, pesoNotas, qtdM3,
					configTmsVO, roteiroVO, codParc);
			// The driver is required only for documents tied to a trip. One driver row is linked
			// to the new NUNOTA.
			if (ordemCarga != null) {
				if (ordemCargaVO.asBigDecimal("CODPARCMOTORISTA") == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio preencher o campo 'Parceiro Motorista' na tela Manifesto de Carga.");
				}
				DynamicVO motoristaCteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MotoristaCTe");
				motoristaCteVO.setProperty("NUNOTA", nuNota);
				motoristaCteVO.setProperty("CODPARC", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
				dwfEntityFacade.createEntity("MotoristaCTe", (EntityVO) motoristaCteVO);
			}
			cacHelper.addIncluirAlterarListener(new LoteAutomaticoHelper());
			// Marks the session so item rules treat the following inserts as coming from the
			// central.
			JapeSession.putProperty("ItemNota.incluindo.alterando.pela.central", Boolean.TRUE);
			Element itensElem = new Element("itens");
			// Items are sent without online update, so the central totals the whole batch at once.
			itensElem.setAttribute("ATUALIZACAO_ONLINE", "false");
			Collection<ItemData> itens = new ArrayList<>();
			BigDecimal codTabelaPauta = configTmsVO.asBigDecimal("CODTABPAUTA");
			BigDecimal nuTab = null;
			// Preço de pauta temporário do serviço de frete, removido ao final
			if (codTabelaPauta != null) {
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT MAX(NUTAB)");
				sql.appendSql(" FROM TGFTAB TAB");
				sql.appendSql(" WHERE TAB.CODTAB = ?");
				sql.appendSql("   AND DTVIGOR <= ?");
				sql.addParameter(codTabelaPauta);
				sql.addParameter(TimeUtils.getNow());
				ResultSet rs = sql.executeQuery();
				if (rs.next()) {
					nuTab = rs.getBigDecimal(1);
				}
				if (nuTab != null) {
					if (roteiroVO.asDouble("VLRPAUTA") > 0.0) {
						Collection<PersistentLocalEntity> precosProduto = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Excecao",
								"this.NUTAB = ? AND this.CODPROD = ?", new Object[] { nuTab, codServFrete }));
						BigDecimal vlrPauta = roteiroVO.asBigDecimal("VLRPAUTA")
								.divide(BigDecimal.valueOf(1000L), BigDecimalUtil.MATH_CTX);
						vlrPauta = BigDecimalUtil.getRounded(vlrPauta, 5);
						if (precosProduto.size() == 0) {
							DynamicVO precoProdutoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Excecao");
							precoProdutoVO.setProperty("NUTAB", nuTab);
							precoProdutoVO.setProperty("CODPROD", codServFrete);
							precoProdutoVO.setProperty("CODLOCAL", BigDecimal.ZERO);
							precoProdutoVO.setProperty("CONTROLE", " ");
							precoProdutoVO.setProperty("VLRVENDA", vlrPauta);
							dwfEntityFacade.createEntity("Excecao", (EntityVO) precoProdutoVO);
						} else {
							PersistentLocalEntity persistentPrecosProduto = (PersistentLocalEntity) precosProduto.iterator()
									.next();
							DynamicVO precoProdutoVO = (DynamicVO) persistentPrecosProduto.getValueObject();
							precoProdutoVO.setProperty("VLRVENDA", vlrPauta);
							persistentPrecosProduto.setValueObject((EntityVO) precoProdutoVO);
						}
					} else {
						dwfEntityFacade.removeByCriteria(new FinderWrapper("Excecao",
								"this.NUTAB = ? AND this.CODPROD = ?", new Object[] { nuTab, codServFrete }));
					}
				}
			}
			ItemData itemFrete = new ItemData();
			itemFrete.codProd = codServFrete;
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
					new Object[] { codServFrete });
			BigDecimal vlrFreteEmpresa = roteiroVO.asBigDecimalOrZero("VLRFRETEEMPRESA");
			BigDecimal vlrFreteMotorista = BigDecimal.ZERO;
			// The trip's company freight is used when the route has none, or when the order allows
			// freight changes (ALTERAFRETE = 'S').
			if (vlrFreteEmpresa.doubleValue() == 0.0 || "S".equals(pedidoVO.asString("ALTERAFRETE"))) {
				vlrFreteEmpresa = ordemCargaVO.asBigDecimalOrZero("VLRFRETEEMPRESA");
			}
			if (ordemCargaVO.asBigDecimal("NUORDEM") != null) {
				DynamicVO ordemCarregamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOrdemCarregamento",
						new Object[] { ordemCargaVO.asBigDecimal("NUORDEM") });
				vlrFreteMotorista = ordemCarregamentoVO.asBigDecimalOrZero("VLRFRETE");
			}
			BigDecimal vlrFrete = OrdemCargaTMSHelper.getVlrFrete(dwfEntityFacade, roteiroVO, pesoTotal, pesoNotas,
					vlrFreteEmpresa, vlrMercadoria, vlrFreteMotorista, qtdM3, BigDecimal.ZERO, codParcDestino,
					qtdVolTotal, ordemCargaVO.asBigDecimalOrZero("DISTANCIA"), aliquotaRateio,
					ordemCargaVO.asBigDecimal("CODTIPVEI"), notas, qtdEntregas, ordemCargaVO);
			BigDecimal vlrPedagio = getVlrPedagio(roteiroVO, ordemCargaVO.asBigDecimal("CODVEICULO"), pesoTotal,
					pesoNotas, vlrMercadoria, vlrFrete, ordemCargaVO.asBigDecimal("VLRPEDAGIOTOT"), aliquotaPedagio,
					ordemCargaVO.asBigDecimal("CODROTA"));
			BigDecimal vlrTaxaTDE = BigDecimal.ZERO;
			BigDecimal vlrAdicionalEntregas = getVlrAdicionalEntrega(roteiroVO, qtdEntregas, pesoNotas, vlrMercadoria,
					aliquotaAdicionalEntrega, vlrFrete);
			BigDecimal vlrSeguro = getVlrSeguro(roteiroVO, qtdEntregas, pesoNotas, vlrMercadoria, aliquotaSeguro,
					vlrFrete);
			BigDecimal vlrConsulta = getVlrConsulta(roteiroVO, qtdEntregas, pesoNotas, vlrMercadoria, aliquotaConsulta,
					vlrFrete);
			BigDecimal vlrAdValorem = BigDecimal.ZERO;
			// Ad valorem is a percent of the goods value, with the route's fixed VLRADVALOREM as a
			// floor. For example, 100000.00 at 0.3% gives 300.00; with a floor of 350.00 the
			// result is 350.00.
			if (roteiroVO.asDouble("PERCADVALOREM") > 0.0) {
				vlrAdValorem = vlrMercadoria.multiply(roteiroVO.asBigDecimal("PERCADVALOREM"), BigDecimalUtil.MATH_CTX)
						.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
			}
			if (roteiroVO.asDouble("VLRADVALOREM") > vlrAdValorem.doubleValue()) {
				vlrAdValorem = roteiroVO.asBigDecimalOrZero("VLRADVALOREM");
			}
			// CALCULOPEDAGIO 'NC' forbids toll, so any computed toll aborts the run.
			if ("NC".equals(roteiroVO.asString("CALCULOPEDAGIO")) && vlrPedagio.doubleValue() > 0.0) {
				throw new Exception("Roteiro n\u00e3o permite o pagamento de ped\u00e1gio e existe valor informado para o ped\u00e1gio. N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e.");
			}
			// TDE applies only when the recipient uses TDE and the config enables the TDE item. It
			// is a percent of the freight with VLRMINTAXATDE as a floor; for example, 2000.00 at
			// 10% gives 200.00.
			if (roteiroVO.asDouble("TAXATDE") > 0.0 && codParcDestino != null) {
				DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParcDestino });
				if ("S".equals(parcVO.asString("USATDE")) && "S".equals(configTmsVO.asString("USAITEMCTETDE"))) {
					vlrTaxaTDE = vlrFrete.multiply(roteiroVO.asBigDecimal("TAXATDE"), BigDecimalUtil.MATH_CTX)
							.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX);
					if (vlrTaxaTDE.doubleValue() < roteiroVO.asDouble("VLRMINTAXATDE")) {
						vlrTaxaTDE = roteiroVO.asBigDecimalOrZero("VLRMINTAXATDE");
					}
				}
			}
			// For TN and PV the quantity is the weight and the unit price is the freight divided
			// by it; for example, 25000 kg and 5000.00 give 0.2. For value-based types (FI, VM,
			// M3, TF, TFD, TFDV) the quantity is the freight value itself at unit price 1. QV uses
			// the volume count as the quantity. In every case, toll and ad valorem marked as
			// included are first taken out of the freight because they get their own lines. Any
			// other CALCULARPOR code leaves the freight line's quantity and values unset.
			if (!"TN".equals(roteiroVO.asString("CALCULARPOR")) && !"PV".equals(roteiroVO.asString("CALCULARPOR"))) {
				if ("FI".equals(roteiroVO.asString("CALCULARPOR"))) {
					if ("S".equals(configTmsVO.asString("USAPEDAGIOITEM"))
							&& "S".equals(roteiroVO.asString("PEDAGIOINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrPedagio);
					}
					if ("S".equals(roteiroVO.asString("ADVALOREMINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrAdValorem);
					}
					itemFrete.qtdNeg = BigDecimalUtil.getRounded(vlrFrete, prodVO.asInt("DECQTD"));
					itemFrete.vlrTot = itemFrete.qtdNeg;
					itemFrete.vlrUnit = BigDecimal.ONE;
				} else if ("VM".equals(roteiroVO.asString("CALCULARPOR"))) {
					if ("S".equals(configTmsVO.asString("USAPEDAGIOITEM"))
							&& "S".equals(roteiroVO.asString("PEDAGIOINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrPedagio);
					}
					if ("S".equals(roteiroVO.asString("ADVALOREMINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrAdValorem);
					}
					itemFrete.qtdNeg = BigDecimalUtil.getRounded(vlrFrete, prodVO.asInt("DECQTD"));
					itemFrete.vlrTot = itemFrete.qtdNeg;
					itemFrete.vlrUnit = BigDecimal.ONE;
				} else if ("M3".equals(roteiroVO.asString("CALCULARPOR"))) {
					if ("S".equals(configTmsVO.asString("USAPEDAGIOITEM"))
							&& "S".equals(roteiroVO.asString("PEDAGIOINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrPedagio);
					}
					if ("S".equals(roteiroVO.asString("ADVALOREMINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrAdValorem);
					}
					itemFrete.qtdNeg = BigDecimalUtil.getRounded(vlrFrete, prodVO.asInt("DECQTD"));
					itemFrete.vlrTot = itemFrete.qtdNeg;
					itemFrete.vlrUnit = BigDecimal.ONE;
				} else if ("QV".equals(roteiroVO.asString("CALCULARPOR"))) {
					if ("S".equals(configTmsVO.asString("USAPEDAGIOITEM"))
							&& "S".equals(roteiroVO.asString("PEDAGIOINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrPedagio);
					}
					if ("S".equals(roteiroVO.asString("ADVALOREMINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrAdValorem);
					}
					itemFrete.qtdNeg = BigDecimalUtil.getRounded(qtdVolTotal, prodVO.asInt("DECQTD"));
					itemFrete.vlrTot = BigDecimalUtil.getRounded(vlrFrete, prodVO.asInt("DECVLR"));
					// A zero quantity gives a zero unit price instead of dividing by zero.
					if (itemFrete.qtdNeg.doubleValue() == 0.0) {
						itemFrete.vlrUnit = BigDecimal.ZERO;
					} else {
						itemFrete.vlrUnit = BigDecimalUtil.getRounded(itemFrete.vlrTot.divide(itemFrete.qtdNeg,
								BigDecimalUtil.MATH_CTX), prodVO.asInt("DECVLR"));
					}
				} else if ("TF".equals(roteiroVO.asString("CALCULARPOR"))
						|| "TFD".equals(roteiroVO.asString("CALCULARPOR"))
						|| "TFDV".equals(roteiroVO.asString("CALCULARPOR"))) {
					if ("S".equals(configTmsVO.asString("USAPEDAGIOITEM"))
							&& "S".equals(roteiroVO.asString("PEDAGIOINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrPedagio);
					}
					if ("S".equals(roteiroVO.asString("ADVALOREMINCLUSO"))) {
						vlrFrete = vlrFrete.subtract(vlrAdValorem);
					}
					itemFrete.qtdNeg = BigDecimalUtil.getRounded(vlrFrete, prodVO.asInt("DECQTD"));
					itemFrete.vlrTot = itemFrete.qtdNeg;
					itemFrete.vlrUnit = BigDecimal.ONE;
				}
			} else {
				BigDecimal qtdNeg = pesoTotal;
				if ("S".equals(configTmsVO.asString("USAPEDAGIOITEM"))
						&& "S".equals(roteiroVO.asString("PEDAGIOINCLUSO"))) {
					vlrFrete = vlrFrete.subtract(vlrPedagio);
				}
				if ("S".equals(roteiroVO.asString("ADVALOREMINCLUSO"))) {
					vlrFrete = vlrFrete.subtract(vlrAdValorem);
				}
				itemFrete.qtdNeg = BigDecimalUtil.getRounded(qtdNeg, prodVO.asInt("DECQTD"));
				itemFrete.vlrTot = BigDecimalUtil.getRounded(vlrFrete, prodVO.asInt("DECVLR"));
				// A zero weight gives a zero unit price instead of dividing by zero.
				if (itemFrete.qtdNeg.doubleValue() == 0.0) {
					itemFrete.vlrUnit = BigDecimal.ZERO;
				} else {
					itemFrete.vlrUnit = BigDecimalUtil.getRounded(itemFrete.vlrTot.divide(itemFrete.qtdNeg,
							BigDecimalUtil.MATH_CTX), prodVO.asInt("DECVLR"));
				}
			}
			itens.add(itemFrete);
			if (vlrPedagio.doubleValue() != 0.0) {
				if (configTmsVO.asBigDecimal("CODPRODSERVPEDAGIO") == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o Servi\u00e7o de Ped\u00e1gio na tela 'Configura\u00e7\u00f5es' do TMS.");
				}
				ItemData itemPedagio = new ItemData();
				itemPedagio.codProd = configTmsVO.asBigDecimal("CODPRODSERVPEDAGIO");
				DynamicVO prodPedagioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
						new Object[] { itemPedagio.codProd });
				// When the toll is not included in the freight, its quantity follows the
				// calculation basis: axles (EIXO), tons (TN, weight / 1000), or hundreds of kg
				// rounded to whole units (FR100, for example 2560 kg gives 26). Any other basis
				// gives one unit. An included toll becomes its own line only when USAPEDAGIOITEM
				// is 'S', matching the amount taken out of the freight above.
				if (!"S".equals(roteiroVO.asString("PEDAGIOINCLUSO"))) {
					if ("EIXO".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
						itemPedagio.qtdNeg = BigDecimalUtil.getRounded(veiculoVO.asBigDecimalOrZero("NUMEIXOS"),
								prodPedagioVO.asInt("DECQTD"));
						itemPedagio.vlrTot = BigDecimalUtil.getRounded(vlrPedagio, prodPedagioVO.asInt("DECVLR"));
						if (itemPedagio.qtdNeg.doubleValue() == 0.0) {
							itemPedagio.vlrUnit = BigDecimal.ZERO;
						} else {
							itemPedagio.vlrUnit = BigDecimalUtil.getRounded(itemPedagio.vlrTot.divide(itemPedagio.qtdNeg,
									BigDecimalUtil.MATH_CTX), prodPedagioVO.asInt("DECVLR"));
						}
					} else if ("TN".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
						itemPedagio.qtdNeg = BigDecimalUtil.getRounded(pesoTotal.divide(BigDecimalUtil.valueOf(1000L),
								BigDecimalUtil.MATH_CTX), prodPedagioVO.asInt("DECQTD"));
						itemPedagio.vlrTot = BigDecimalUtil.getRounded(vlrPedagio, prodPedagioVO.asInt("DECVLR"));
						if (itemPedagio.qtdNeg.doubleValue() == 0.0) {
							itemPedagio.vlrUnit = BigDecimal.ZERO;
						} else {
							itemPedagio.vlrUnit = BigDecimalUtil.getRounded(itemPedagio.vlrTot.divide(itemPedagio.qtdNeg,
									BigDecimalUtil.MATH_CTX), prodPedagioVO.asInt("DECVLR"));
						}
					} else if ("FR100".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
						itemPedagio.qtdNeg = BigDecimalUtil.getRounded(pesoTotal.divide(BigDecimalUtil.CEM_VALUE,
								BigDecimalUtil.MATH_CTX), 0);
						itemPedagio.vlrTot = BigDecimalUtil.getRounded(vlrPedagio, prodPedagioVO.asInt("DECVLR"));
						if (itemPedagio.qtdNeg.doubleValue() == 0.0) {
							itemPedagio.vlrUnit = BigDecimal.ZERO;
						} else {
							itemPedagio.vlrUnit = BigDecimalUtil.getRounded(itemPedagio.vlrTot.divide(itemPedagio.qtdNeg,
									BigDecimalUtil.MATH_CTX), prodPedagioVO.asInt("DECVLR"));
						}
					} else {
						itemPedagio.qtdNeg = BigDecimal.ONE;
						itemPedagio.vlrUnit = BigDecimalUtil.getRounded(vlrPedagio, prodPedagioVO.asInt("DECVLR"));
						itemPedagio.vlrTot = itemPedagio.vlrUnit;
					}
					itens.add(itemPedagio);
				} else if ("S".equals(configTmsVO.asString("USAPEDAGIOITEM"))) {
					itemPedagio.qtdNeg = BigDecimal.ONE;
					itemPedagio.vlrUnit = BigDecimalUtil.getRounded(vlrPedagio, prodPedagioVO.asInt("DECVLR"));
					itemPedagio.vlrTot = itemPedagio.vlrUnit;
					itens.add(itemPedagio);
				}
			}
			// Extra-delivery, insurance, query, ad valorem and TDE each become a single-unit line
			// only when positive, and each needs its service set in the TMS config.
			if (vlrAdicionalEntregas.doubleValue() > 0.0) {
				if (configTmsVO.asBigDecimal("CODPRODSERVADICENT") == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o Servi\u00e7o de Adicional de Entrega na tela 'Configura\u00e7\u00f5es' do TMS.");
				}
				DynamicVO prodAdicionalVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
						new Object[] { configTmsVO.asBigDecimal("CODPRODSERVADICENT") });
				ItemData itemPedagio = new ItemData();
				itemPedagio.codProd = prodAdicionalVO.asBigDecimal("CODPROD");
				itemPedagio.qtdNeg = BigDecimal.ONE;
				itemPedagio.vlrUnit = BigDecimalUtil.getRounded(vlrAdicionalEntregas, prodAdicionalVO.asInt("DECVLR"));
				itemPedagio.vlrTot = itemPedagio.vlrUnit;
				itens.add(itemPedagio);
			}
			if (vlrSeguro.doubleValue() > 0.0) {
				if (configTmsVO.asBigDecimal("CODPRODSERVSEGURO") == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o Servi\u00e7o de Seguro na tela 'Configura\u00e7\u00f5es' do TMS.");
				}
				DynamicVO prodSeguroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
						new Object[] { configTmsVO.asBigDecimal("CODPRODSERVSEGURO") });
				ItemData itemSeguro = new ItemData();
				itemSeguro.codProd = configTmsVO.asBigDecimal("CODPRODSERVSEGURO");
				itemSeguro.qtdNeg = BigDecimal.ONE;
				itemSeguro.vlrUnit = BigDecimalUtil.getRounded(vlrSeguro, prodSeguroVO.asInt("DECVLR"));
				itemSeguro.vlrTot = itemSeguro.vlrUnit;
				itens.add(itemSeguro);
			}
			if (vlrConsulta.doubleValue() > 0.0) {
				if (configTmsVO.asBigDecimal("CODPRODSERCONSULTA") == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o Servi\u00e7o de Consulta na tela 'Configura\u00e7\u00f5es' do TMS.");
				}
				DynamicVO prodSeguroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
						new Object[] { configTmsVO.asBigDecimal("CODPRODSERCONSULTA") });
				ItemData itemConsulta = new ItemData();
				itemConsulta.codProd = configTmsVO.asBigDecimal("CODPRODSERCONSULTA");
				itemConsulta.qtdNeg = BigDecimal.ONE;
				itemConsulta.vlrUnit = BigDecimalUtil.getRounded(vlrConsulta, prodSeguroVO.asInt("DECVLR"));
				itemConsulta.vlrTot = itemConsulta.vlrUnit;
				itens.add(itemConsulta);
			}
			if (vlrAdValorem.doubleValue() > 0.0) {
				if (configTmsVO.asBigDecimal("CODPRODSERVADVALOREM") == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o Servi\u00e7o de Ad Valorem na tela 'Configura\u00e7\u00f5es' do TMS.");
				}
				DynamicVO prodAdvaloremVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
						new Object[] { configTmsVO.asBigDecimal("CODPRODSERVADVALOREM") });
				ItemData itemAdValorem = new ItemData();
				itemAdValorem.codProd = prodAdvaloremVO.asBigDecimal("CODPROD");
				itemAdValorem.qtdNeg = BigDecimal.ONE;
				itemAdValorem.vlrUnit = BigDecimalUtil.getRounded(vlrAdValorem, prodAdvaloremVO.asInt("DECVLR"));
				itemAdValorem.vlrTot = itemAdValorem.vlrUnit;
				itens.add(itemAdValorem);
			}
			if (vlrTaxaTDE.doubleValue() > 0.0) {
				if (configTmsVO.asBigDecimal("CODPRODSERVTDE") == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o Servi\u00e7o de TDE na tela 'Configura\u00e7\u00f5es' do TMS.");
				}
				DynamicVO prodTdeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
						new Object[] { configTmsVO.asBigDecimal("CODPRODSERVTDE") });
				ItemData itemTDE = new ItemData();
				itemTDE.codProd = prodTdeVO.asBigDecimal("CODPROD");
				itemTDE.qtdNeg = BigDecimal.ONE;
				itemTDE.vlrUnit = BigDecimalUtil.getRounded(vlrTaxaTDE, prodTdeVO.asInt("DECVLR"));
				itemTDE.vlrTot = itemTDE.vlrUnit;
				itens.add(itemTDE);
			}
			// Valores adicionais da tabela de frete por distância, agrupados por serviço
			if ("TFD".equals(roteiroVO.asString("CALCULARPOR"))) {
				Map<BigDecimal, BigDecimal> itensValor = new HashMap<>();
				DynamicVO primeiraNotaVO = (DynamicVO) notas.iterator().next();
				DynamicVO rotaVO = OrdemCargaTMSHelper.getRotaFromNota(dwfEntityFacade,
						roteiroVO.asBigDecimalOrZero("CODTABFRETEDIST"), roteiroVO, primeiraNotaVO);
				Collection<DynamicVO> itensAdicionais = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsValoresAdicTabelaFrete",
						"this.CODTABELA = ? AND this.SEQROTA = ?",
						new Object[] { rotaVO.asBigDecimal("CODTABELA"), rotaVO.asBigDecimal("SEQROTA") }));
				for (DynamicVO itemVO : itensAdicionais) {
					BigDecimal valorItem = BigDecimal.ZERO;
					// FIXO is a flat value. PERCVLR is a percent of the freight. PERCVLRNF is a
					// percent of the goods value. FRACAO and FRACAOM3 charge VALOR for each
					// started fraction of weight or m3.
					if ("FIXO".equals(itemVO.asString("TIPO"))) {
						valorItem = itemVO.asBigDecimalOrZero("VALOR");
					} else if ("PERCVLR".equals(itemVO.asString("TIPO"))) {
						BigDecimal vlrFreteNota = vlrFrete;
						valorItem = vlrFreteNota.multiply(itemVO.asBigDecimalOrZero("VALOR")
								.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX));
					} else if ("FRACAO".equals(itemVO.asString("TIPO"))) {
						BigDecimal pesoKg = BigDecimalUtil.getValueOrZero(pesoTotal);
						// The client's m3-to-kg factor can raise the weight used for fractions;
						// the larger of real and converted weight is used.
						if (roteiroVO.asBigDecimal("CODPARCCLI") != null) {
							DynamicVO clienteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
									roteiroVO.asBigDecimal("CODPARCCLI"));
							if (clienteVO.asDouble("FATORM3KG") > 0.0 && qtdM3.doubleValue() > 0.0) {
								BigDecimal pesoConvertidoKg = qtdM3.multiply(clienteVO.asBigDecimalOrZero("FATORM3KG"));
								if (pesoConvertidoKg.doubleValue() > pesoKg.doubleValue()) {
									pesoKg = pesoConvertidoKg;
								}
							}
						}
						// Below one fraction, a single VALOR is charged. Otherwise the fraction
						// count is rounded up; for example, 2500 kg over a 1000 kg fraction gives
						// 3, so 3 × VALOR.
						if (pesoKg.doubleValue() < itemVO.asDouble("FRACAO")) {
							valorItem = itemVO.asBigDecimalOrZero("VALOR");
						} else {
							BigDecimal qtdFracoes = pesoKg.divide(itemVO.asBigDecimalOrZero("FRACAO"),
									BigDecimalUtil.MATH_CTX);
							qtdFracoes = qtdFracoes.setScale(0, 0);
							valorItem = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VALOR")
									.multiply(qtdFracoes), 2);
						}
					} else if ("FRACAOM3".equals(itemVO.asString("TIPO"))) {
						BigDecimal m3 = BigDecimalUtil.getValueOrZero(qtdM3);
						if (m3.doubleValue() < itemVO.asDouble("FRACAO")) {
							valorItem = itemVO.asBigDecimalOrZero("VALOR");
						} else {
							BigDecimal qtdFracoes = m3.divide(itemVO.asBigDecimalOrZero("FRACAO"),
									BigDecimalUtil.MATH_CTX);
							qtdFracoes = qtdFracoes.setScale(0, 0);
							valorItem = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VALOR")
									.multiply(qtdFracoes), 2);
						}
					} else if ("PERCVLRNF".equals(itemVO.asString("TIPO"))) {
						valorItem = vlrMercadoria.multiply(itemVO.asBigDecimalOrZero("VALOR")
								.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX));
					}
					// VLRMIN is a floor for each row. Rows with the same CODPROD are summed into a
					// single line.
					if (valorItem.doubleValue() < itemVO.asDouble("VLRMIN")) {
						valorItem = itemVO.asBigDecimalOrZero("VLRMIN");
					}
					BigDecimal vlrAnterior = BigDecimalUtil.getValueOrZero(itensValor.get(itemVO.asBigDecimalOrZero("CODPROD")));
					itensValor.put(itemVO.asBigDecimalOrZero("CODPROD"), vlrAnterior.add(valorItem));
				}
				for (Map.Entry<BigDecimal, BigDecimal> itemValor : itensValor.entrySet()) {
					DynamicVO prodAdicionalVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
							new Object[] { itemValor.getKey() });
					ItemData itemTDE = new ItemData();
					itemTDE.codProd = prodAdicionalVO.asBigDecimal("CODPROD");
					itemTDE.qtdNeg = BigDecimal.ONE;
					itemTDE.vlrUnit = BigDecimalUtil.getRounded(itemValor.getValue(), prodAdicionalVO.asInt("DECVLR"));
					itemTDE.vlrTot = itemTDE.vlrUnit;
					itens.add(itemTDE);
				}
			}
			// Operation types allowed to have a zero total, separated by comma, semicolon or
			// newline. Parsing stops at the first bad entry, keeping the ones read before it. A
			// missing parameter leaves the set empty.
			HashSet<Integer> topsQtdZero = new HashSet<>();
			String topQtdZero = (String) MGECoreParameter.getParameter("top.qtd.zero");
			try {
				for (String top : topQtdZero.replaceAll("\n", ",").replaceAll(";", ",").split(",")) {
					topsQtdZero.add(Integer.valueOf(top));
				}
			} catch (Exception e) {
				// parâmetro ausente ou inválido: nenhuma TOP liberada
			}
			for (ItemData item : itens) {
				DynamicVO prodItemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
						new Object[] { item.codProd });
				// A zero unit price is accepted only when both central parameters allow it.
				// Otherwise the line fails at the throw below.
				if (MGECoreParameter.getParameterAsBoolean("com.aceita.vlrunit.zero.venda")
						&& MGECoreParameter.getParameterAsBoolean("permite.valor.unitario.zero.cte")
						|| BigDecimalUtil.getValueOrZero(item.vlrUnit).doubleValue() != 0.0) {
					if (!MGECoreParameter.getParameterAsBoolean("aceita.vlr.zero.para.produtos")
							&& item.vlrTot.doubleValue() == 0.0) {
						throw new Exception(String.format("Valor total do servi\u00e7o %s-%s zerado.",
								prodItemVO.asBigDecimal("CODPROD"), prodItemVO.asString("DESCRPROD")));
					}
					// A zero total is also rejected unless the operation type is in the
					// top.qtd.zero list.
					if (!topsQtdZero.contains(topVO.asInt("CODTIPOPER")) && item.vlrTot.doubleValue() == 0.0) {
						throw new Exception(String.format("Valor total do servi\u00e7o %s-%s zerado",
								prodItemVO.asBigDecimal("CODPROD"), prodItemVO.asString("DESCRPROD")));
					}
					Element itemElem = new Element("item");
					XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
					XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
					XMLUtils.addContentElement(itemElem, "CODPROD", item.codProd);
					XMLUtils.addContentElement(itemElem, "CODVOL", prodItemVO.asString("CODVOL"));
					XMLUtils.addContentElement(itemElem, "QTDNEG",
							BigDecimalUtil.getRounded(item.qtdNeg, prodItemVO.asInt("DECQTD")));
					XMLUtils.addContentElement(itemElem, "PERCDESC", BigDecimal.ZERO);
					XMLUtils.addContentElement(itemElem, "VLRDESC", BigDecimal.ZERO);
					XMLUtils.addContentElement(itemElem, "VLRUNIT",
							BigDecimalUtil.getRounded(item.vlrUnit, prodItemVO.asInt("DECVLR")));
					// The line total is always sent with 2 decimals, while quantity and unit price
					// follow the service's own decimals.
					XMLUtils.addContentElement(itemElem, "VLRTOT", BigDecimalUtil.getRounded(item.vlrTot, 2));
					itensElem.addContent(itemElem);
					continue;
				}
				throw new Exception(String.format("Valor unit\u00e1rio do servi\u00e7o %s-%s zerado.",
						prodItemVO.asBigDecimal("CODPROD"), prodItemVO.asString("DESCRPROD")));
			}
			// All collected lines go in one call. The freight line was added first, and the first
			// key returned is taken as its SEQUENCIA; the ICMS step reads the rate from it.
			BarramentoRegra.DadosBarramento dadosBarramento = cacHelper.incluirAlterarItem(nuNota,
					ServiceContext.getCurrent(), itensElem, false);
			EntityPropertyDescriptor[] fdsItem = dwfEntityFacade.getDAOInstance("ItemNota").getSQLProvider()
					.getPkObjectUID().getFieldDescriptors();
			Collection<EntityPrimaryKey> pksEnvolvidasItem = dadosBarramento.getPksEnvolvidas();
			BigDecimal sequencia = null;
			if (pksEnvolvidasItem != null && pksEnvolvidasItem.size() > 0) {
				EntityPrimaryKey itemKey = (EntityPrimaryKey) pksEnvolvidasItem.iterator().next();
				for (int i = 0; i < fdsItem.length; i++) {
					EntityPropertyDescriptor itemEntity = fdsItem[i];
					if ("SEQUENCIA".equals(itemEntity.getField().getName())) {
						sequencia = new BigDecimal(itemKey.getValues()[i].toString());
					}
				}
			}
			// Errors, release requests and client events from the central each abort the run,
			// because this flow cannot answer them.
			Collection<Exception> erros = dadosBarramento.getErros();
			if (erros.size() > 0) {
				throw (Exception) erros.iterator().next();
			}
			Collection<LiberacaoSolicitada> liberacoes = dadosBarramento.getLiberacoesSolicitadas();
			if (liberacoes.size() > 0) {
				throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Solicita\u00e7\u00e3o de libera\u00e7\u00e3o gerada: "
						+ ((LiberacaoSolicitada) liberacoes.iterator().next()).getDescricao());
			}
			Collection<ClientEvent> clientEvents = dadosBarramento.getClientEvents();
			if (clientEvents.size() > 0) {
				throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Evento solicitado: "
						+ ((ClientEvent) clientEvents.iterator().next()).getEventID());
			}
			// No item key means no line was inserted, so the document would be empty.
			if (sequencia == null) {
				throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Nenhum item gerado.");
			}
			// ICMS não incluso: destaca o imposto em um item de serviço próprio
			if (!"S".equals(roteiroVO.asString("ICMSINCLUSO"))) {
				BigDecimal codServICMS = configTmsVO.asBigDecimal("CODPRODSERVICMS");
				if (codServICMS == null) {
					throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o 'Servi\u00e7o Destacar ICMS' na tela 'Configura\u00e7\u00e3o' do TMS.");
				}
				itensElem = new Element("itens");
				itensElem.setAttribute("ATUALIZACAO_ONLINE", "false");
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
						new Object[] { nuNota, sequencia });
				BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");
				BigDecimal aliquota = itemVO.asBigDecimalOrZero("ALIQICMS");
				// DEDUZIR takes the toll out of the ICMS base before the tax is grossed up.
				if ("DEDUZIR".equals(roteiroVO.asString("PEDAGIOBASEICMS"))) {
					vlrNota = vlrNota.subtract(vlrPedagio);
				}
				// Grosses up so the tax sits on top of the note. For example, 1000.00 at 12% gives
				// 1000 / 0.88 = 1136.36, and × 0.12 gives 136.36.
				BigDecimal vlrTotal = vlrNota.divide(BigDecimalUtil.CEM_VALUE.subtract(aliquota)
						.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX);
				vlrTotal = BigDecimalUtil.getRounded(vlrTotal.multiply(aliquota.divide(BigDecimalUtil.CEM_VALUE,
						BigDecimalUtil.MATH_CTX)), 2);
				// The ICMS line is added only when the grossed-up tax is positive, so a zero rate
				// adds nothing.
				if (vlrTotal.doubleValue() > 0.0) {
					DynamicVO prodIcmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
							new Object[] { codServICMS });
					Element itemElem = new Element("item");
					XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
					XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
					XMLUtils.addContentElement(itemElem, "CODPROD", codServICMS);
					XMLUtils.addContentElement(itemElem, "CODVOL", prodIcmsVO.asString("CODVOL"));
					XMLUtils.addContentElement(itemElem, "QTDNEG", BigDecimal.ONE);
					XMLUtils.addContentElement(itemElem, "PERCDESC", BigDecimal.ZERO);
					XMLUtils.addContentElement(itemElem, "VLRDESC", BigDecimal.ZERO);
					XMLUtils.addContentElement(itemElem, "VLRUNIT",
							BigDecimalUtil.getRounded(vlrTotal, prodIcmsVO.asInt("DECVLR")));
					XMLUtils.addContentElement(itemElem, "VLRTOT",
							BigDecimalUtil.getRounded(vlrTotal, prodIcmsVO.asInt("DECVLR")));
					XMLUtils.addContentElement(itemElem, "VLRICMS",
							BigDecimalUtil.getRounded(vlrTotal, prodIcmsVO.asInt("DECVLR")));
					itensElem.addContent(itemElem);
					dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), itensElem,
							false);
					erros = dadosBarramento.getErros();
					if (erros.size() > 0) {
						throw (Exception) erros.iterator().next();
					}
					liberacoes = dadosBarramento.getLiberacoesSolicitadas();
					if (liberacoes.size() > 0) {
						throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Solicita\u00e7\u00e3o de libera\u00e7\u00e3o gerada: "
								+ ((LiberacaoSolicitada) liberacoes.iterator().next()).getDescricao());
					}
					clientEvents = dadosBarramento.getClientEvents();
					if (clientEvents.size() > 0) {
						throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Evento solicitado: "
								+ ((ClientEvent) clientEvents.iterator().next()).getEventID());
					}
				}
			}
			List<DynamicVO> itensToUpdate = new ArrayList<>();
			// Ajusta a base de ICMS do item de frete conforme o pedágio
			if (StringUtils.getEmptyAsNull(roteiroVO.asString("PEDAGIOBASEICMS")) != null
					&& vlrPedagio.doubleValue() != 0.0) {
				Collection<DynamicVO> itensServicoFrete = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota",
						"this.NUNOTA = ? AND this.CODPROD = ?", new Object[] { nuNota, codServFrete }));
				if (itensServicoFrete.size() > 0) {
					DynamicVO itemVO = (DynamicVO) itensServicoFrete.iterator().next();
					BigDecimal novaBase = itemVO.asBigDecimal("BASEICMS");
					if ("SOMAR".equals(roteiroVO.asString("PEDAGIOBASEICMS"))) {
						Collection<DynamicVO> itensPedagioFrete = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota",
								"this.NUNOTA = ? AND this.CODPROD = ?",
								new Object[] { nuNota, configTmsVO.asBigDecimalOrZero("CODPRODSERVPEDAGIO") }));
						if (itensPedagioFrete.size() == 0) {
							novaBase = novaBase.add(vlrPedagio);
						}
					} else {
						novaBase = novaBase.subtract(vlrPedagio);
					}
					if (novaBase.doubleValue() < 0.0) {
						novaBase = BigDecimal.ZERO;
					}
					if (novaBase.doubleValue() != itemVO.asBigDecimal("BASEICMS").doubleValue()) {
						itemVO.setProperty("BASEICMS", novaBase);
						CentralItemNota centralItemNota = new CentralItemNota();
						centralItemNota.recalcularValores("BASEICMS", "0", itemVO, nuNota);
						itensToUpdate.add(itemVO);
					}
				}
			}
			// ISS não incluso: destaca o imposto em um item de serviço próprio
			if (!"S".equals(roteiroVO.asString("ISSINCLUSO"))) {
				itensElem = new Element("itens");
				itensElem.setAttribute("ATUALIZACAO_ONLINE", "false");
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				// The ISS rate is taken from the first line with a positive ALIQISS. With no such
				// line the rate stays 0 and nothing is added.
				Collection<DynamicVO> itensCte = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota",
						"this.NUNOTA = ? AND nullValue(this.ALIQISS, 0) > 0", new Object[] { nuNota }));
				BigDecimal aliquota = BigDecimal.ZERO;
				if (itensCte.size() > 0) {
					DynamicVO itemVO = (DynamicVO) itensCte.iterator().next();
					aliquota = itemVO.asBigDecimalOrZero("ALIQISS");
				}
				// The current ISS is added back before grossing up. For example, a 1000.00 base at
				// 5% gives 1000 / 0.95 = 1052.63, and × 0.05 gives 52.63.
				BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA").add(cabVO.asBigDecimalOrZero("VLRISS"));
				BigDecimal vlrTotal = vlrNota.divide(BigDecimalUtil.CEM_VALUE.subtract(aliquota)
						.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), BigDecimalUtil.MATH_CTX);
				if (aliquota.doubleValue() > 0.0 && vlrTotal.doubleValue() > 0.0) {
					BigDecimal codServISS = configTmsVO.asBigDecimal("CODPRODSERVISS");
					if (codServISS == null) {
						throw new Exception("N\u00e3o ser\u00e1 poss\u00edvel gerar o CT-e. \u00c9 necess\u00e1rio configurar o 'Servi\u00e7o Destacar ISS' na tela 'Configura\u00e7\u00e3o' do TMS.");
					}
					vlrTotal = BigDecimalUtil.getRounded(vlrTotal.multiply(aliquota.divide(BigDecimalUtil.CEM_VALUE,
							BigDecimalUtil.MATH_CTX)), 2);
					DynamicVO prodIssVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico",
							new Object[] { codServISS });
					Element itemElem = new Element("item");
					XMLUtils.addContentElement(itemElem, "NUNOTA", nuNota);
					XMLUtils.addContentElement(itemElem, "SEQUENCIA", "");
					XMLUtils.addContentElement(itemElem, "CODPROD", codServISS);
					XMLUtils.addContentElement(itemElem, "CODVOL", prodIssVO.asString("CODVOL"));
					XMLUtils.addContentElement(itemElem, "QTDNEG", BigDecimal.ONE);
					XMLUtils.addContentElement(itemElem, "PERCDESC", BigDecimal.ZERO);
					XMLUtils.addContentElement(itemElem, "VLRDESC", BigDecimal.ZERO);
					XMLUtils.addContentElement(itemElem, "VLRUNIT",
							BigDecimalUtil.getRounded(vlrTotal, prodIssVO.asInt("DECVLR")));
					XMLUtils.addContentElement(itemElem, "VLRTOT",
							BigDecimalUtil.getRounded(vlrTotal, prodIssVO.asInt("DECVLR")));
					XMLUtils.addContentElement(itemElem, "VLRICMS",
							BigDecimalUtil.getRounded(vlrTotal, prodIssVO.asInt("DECVLR")));
					itensElem.addContent(itemElem);
					dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), itensElem,
							false);
					erros = dadosBarramento.getErros();
					if (erros.size() > 0) {
						throw (Exception) erros.iterator().next();
					}
					liberacoes = dadosBarramento.getLiberacoesSolicitadas();
					if (liberacoes.size() > 0) {
						throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Solicita\u00e7\u00e3o de libera\u00e7\u00e3o gerada: "
								+ ((LiberacaoSolicitada) liberacoes.iterator().next()).getDescricao());
					}
					clientEvents = dadosBarramento.getClientEvents();
					if (clientEvents.size() > 0) {
						throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Evento solicitado: "
								+ ((ClientEvent) clientEvents.iterator().next()).getEventID());
					}
				}
			}
			// Base changes are saved only after the ICMS and ISS lines, in one update call.
			if (!itensToUpdate.isEmpty()) {
				dadosBarramento = cacHelper.incluirAlterarItem(nuNota, ServiceContext.getCurrent(), null, false,
						itensToUpdate);
				erros = dadosBarramento.getErros();
				if (erros.size() > 0) {
					throw new Exception("N\u00e3o foi poss\u00edvel gerar o CT-e. Erro solicitado: "
							+ erros.iterator().next());
				}
			}
			// Removes the freight price written to the price table at the start, so it does not
			// stay as a lasting price.
			if (nuTab != null) {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("Excecao", "this.NUTAB = ? AND this.CODPROD = ?",
						new Object[] { nuTab, codServFrete }));
			}
			return nuNota;
		} finally {
			// Closes the JDBC session on both the success and the failure path.
			JdbcWrapper.closeSession(jdbc);
		}
	}
}

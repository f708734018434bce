package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;

public class EfreteHelper {

	private Collection<Element> getPracas(DynamicVO afretamentoVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		String token = null;
		try {
			BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");
			BigDecimal ordemCarga = afretamentoVO.asBigDecimal("ORDEMCARGA");
			if ("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
				Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }));
				if (configsEmpresa.size() == 0) {
					throw new Exception(String.format("Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
				} else {
					// With per-company configuration on, the first matching TmsConfigEmpresas row
					// replaces the global configuration for everything that follows: login, entry
					// mode, logging, environment and logout.
					configVO = configsEmpresa.iterator().next();  
				}
			}

			token = login(configVO);

			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{ codEmp, afretamentoVO.asBigDecimal("ORDEMCARGA")});
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));			
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);			

			// Checked after login, so logout in the finally block still runs.
			if (afretamentoVO.asBigDecimal("CODEMISORPED") == null) {
				throw new Exception("Para emitir o vale pedágio pela Efrete, será necessário preencher o Emissor da tag do pedágio.");
			}

			String usarPontos = afretamentoVO.asString("USARPONTOSINTERMEDIARIOS");
			boolean idaEvolta = "S".equals(afretamentoVO.asString("PEDAGIOIDAVOLTA"));

			BigDecimal codParcOrigem = ordemCargaVO.asBigDecimal("CODPARCREM");
			BigDecimal codParcDestino = ordemCargaVO.asBigDecimalOrZero("CODPARCDEST");
			// Base filter shared by all note lookups: the note must have a CT-e in this company
			// and load order, and either a CT-e status of A or S, or a ROT-type operation setup
			// that allows it without confirmation or with the note released. Its two parameters
			// come first in every finder that appends to it.
			String strWhereBaseComposicao = "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND (this.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER AND (CONF.USASEMCONF = 'S' OR this.STATUSNOTA = 'L')))) ";

			// Origin partner lookup order: the load order's sender, then its pickup partner, then
			// the consignee of a note in the manifest whose city is the origin city, then the
			// note's sender in that city. The first non-null value wins.
			if (codParcOrigem == null) {
				codParcOrigem = ordemCargaVO.asBigDecimal("CODPARCCOL");
			}
			if (codParcOrigem == null) {
				Collection<DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCCONSIGNATARIO AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDORIGEM") }));
				if (composicaoManifesto.size() > 0) {
					DynamicVO notaVO = composicaoManifesto.iterator().next();
					codParcOrigem = notaVO.asBigDecimal("CODPARCCONSIGNATARIO");
				}
				
				if (codParcOrigem == null) {
					composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREMETENTE AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDORIGEM") }));
					if (composicaoManifesto.size() > 0) {
						DynamicVO notaVO = composicaoManifesto.iterator().next();
						codParcOrigem = notaVO.asBigDecimal("CODPARCREMETENTE");
					}
				}
			}
			// Reached only when every origin source failed; the message depends on whether the
			// trip has an origin city at all.
			if (codParcOrigem == null) {
				if (ordemCargaVO.asBigDecimal("CODCIDORIGEM") == null) {
					throw new Exception("Não foi informado a Cidade de Origem na viagem. Por favor verifique e preencha a cidade de origem da viagem.");
				} else {
					DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
					throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo remetente é na cidade %s-%s apontada como cidade origem na viagem. Por favor verifique o remetente ou a cidade de origem.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
				}
			} else {
				DynamicVO parceiroRemetenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcOrigem);
				String cepOrigem = parceiroRemetenteVO.asString("CEP");
				
				// Destination partner uses zero as "unset" rather than null: the load order's
				// recipient, then its delivery partner, then a redispatch partner of a note in the
				// destination city, then the note's recipient in that city.
				if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
					codParcDestino = ordemCargaVO.asBigDecimalOrZero("CODPARCENT");
				}
				if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
					Collection<DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREDESPACHO AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO") }));
					if (composicaoManifesto.size() > 0) {
						DynamicVO novaVO = composicaoManifesto.iterator().next();
						codParcDestino = novaVO.asBigDecimal("CODPARCREDESPACHO");
					}

					if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
						composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCDEST AND PAR.CODCID = ?)", new Object[] { codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO") }));
						if (composicaoManifesto.size() > 0) {
							DynamicVO novaVO = composicaoManifesto.iterator().next();
							codParcDestino = novaVO.asBigDecimal("CODPARCDEST");
						}
					}
				}
				if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
					if (ordemCargaVO.asBigDecimal("CODCIDDESTINO") == null) {
						throw new Exception("Não foi informado a Cidade de Destino na viagem. Por favor verifique e preencha a cidade de destino da viagem.");
					} else {
						DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));
						throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo destinatário é na cidade %s-%s apontada como cidade destino na viagem. Por favor verifique os destinatários ou a cidade de destino.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
					}
				} else {
					DynamicVO parceiroDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcDestino);
					String cepDestino = parceiroDestinoVO.asString("CEP");

					StringBuilder xmlBody = new StringBuilder();
					xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:val=\"http://schemas.ipc.adm.br/efrete/valepedagioparceiro\" xmlns:obj=\"http://schemas.ipc.adm.br/efrete/valepedagioparceiro/objects\" xmlns:obj1=\"http://schemas.ipc.adm.br/efrete/objects\">");
					xmlBody.append("   <soapenv:Header/>");
					xmlBody.append("   <soapenv:Body>");
					xmlBody.append("      <val:ConsultarPedagiosV2>");
					xmlBody.append("         <obj:ConsultarPedagiosParceiroV2Request>");
					xmlBody.append("            <obj1:Token>").append(token).append("</obj1:Token>");
					xmlBody.append("            <obj1:Integrador>").append("YOUR_EFRETE_INTEGRATOR_ID").append("</obj1:Integrador>");
					xmlBody.append("            <obj1:Versao>1</obj1:Versao>");
					xmlBody.append("            <obj:ParceiroPedagio>").append(getParceiroPedagio(dwfEntityFacade, afretamentoVO)).append("</obj:ParceiroPedagio>");
					xmlBody.append("            <obj:ClienteCpfCnpj>").append(empresaVO.asString("CGC")).append("</obj:ClienteCpfCnpj>");
					xmlBody.append("            <obj:TipoVeiculo>Caminhao</obj:TipoVeiculo>");
					xmlBody.append("            <obj:NumeroEixos>").append(veiculoVO.asBigDecimalOrZero("NUMEIXOS")).append("</obj:NumeroEixos>");
					xmlBody.append("            <obj:TipoRodagem>Dupla</obj:TipoRodagem>");
					xmlBody.append("            <obj:PontosInteresse>");
					// Points of interest are always sent as origin CEP, any intermediate points,
					// then destination CEP, so the service computes the route in that order.
					xmlBody.append("               <obj:string>").append(cepOrigem).append("</obj:string>");
					if ("S".equals(usarPontos)) {
						// With R, intermediates are the city CEPs of the route's delivery
						// sequence, in SEQUENCIA order, falling back to the city's fiscal
						// municipality code when no city CEP is set. With N, they are the
						// recipient CEPs of the load order's notes in SEQENTREGA order, one per
						// distinct recipient partner. Any other value adds no intermediate points.
						if ("R".equals(configVO.asString("TIPOENTREGAPAMCARD"))) {
							if (ordemCargaVO.asInt("CODROTA") > 0) {
								int qtdPontos = 0;
								FinderWrapper finderPontos = new FinderWrapper("SequenciaEntrega", "this.CODROTA = ?", new Object[] { ordemCargaVO.asBigDecimal("CODROTA") });
								finderPontos.setOrderBy("this.SEQUENCIA");
								Collection<DynamicVO> sequenciaEntrega = dwfEntityFacade.findByDynamicFinderAsVO(finderPontos);
								for (DynamicVO sequenciaVO : sequenciaEntrega) {
									qtdPontos++;
									DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", sequenciaVO.asBigDecimal("CODCID"));
									if (StringUtils.isNotEmpty(cidadeVO.asString("CEPCID"))) {
										xmlBody.append("               <obj:string>").append(cidadeVO.asString("CEPCID")).append("</obj:string>");
									} else {
										xmlBody.append("               <obj:string>").append(StringUtils.getNullAsEmpty(cidadeVO.asBigDecimal("CODMUNFIS"))).append("</obj:string>");
									}
								}
							}
						} else if ("N".equals(configVO.asString("TIPOENTREGAPAMCARD"))) {
							int qtdPontos = 0;
							FinderWrapper finderEntregas = new FinderWrapper("TmsNotas", "this.CODEMP = ? AND this.ORDEMCARGA = ?", new Object[] { ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA") });
							finderEntregas.setOrderBy("SEQENTREGA");
							Collection<DynamicVO> sequenciaEntrega = dwfEntityFacade.findByDynamicFinderAsVO(finderEntregas);
							Collection<BigDecimal> parceirosIncluidos = new ArrayList<>();
							for (DynamicVO notaVO : sequenciaEntrega) {
								// A recipient with several notes becomes a single point; for
								// example, notes for partners 10, 10 and 12 yield two points, in
								// first-seen order.
								if (!parceirosIncluidos.contains(notaVO.asBigDecimal("CODPARCDEST"))) {
									parceirosIncluidos.add(notaVO.asBigDecimal("CODPARCDEST"));
									qtdPontos++;
									DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", notaVO.asBigDecimal("CODPARCDEST"));
									xmlBody.append("               <obj:string>").append(parceiroVO.asString("CEP")).append("</obj:string>");
								}
							}
						}
					}
					xmlBody.append("               <obj:string>").append(cepDestino).append("</obj:string>");
					xmlBody.append("            </obj:PontosInteresse>");
					xmlBody.append("            <obj:RetornarRotasAlternativas>false</obj:RetornarRotasAlternativas>");
					// The round-trip flag is sent as the route-image request value.
					xmlBody.append("            <obj:RetornarImagemRota>").append(idaEvolta).append("</obj:RetornarImagemRota>");
					xmlBody.append("            <obj:InformacoesAdicionais></obj:InformacoesAdicionais>");
					xmlBody.append("         </obj:ConsultarPedagiosParceiroV2Request>");
					xmlBody.append("      </val:ConsultarPedagiosV2>");
					xmlBody.append("   </soapenv:Body>");
					xmlBody.append("</soapenv:Envelope>");

					if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
						// the session token is masked so it does not end up in the log
						String xmlLog = StringUtils.isEmpty(token) ? xmlBody.toString() : xmlBody.toString().replace(token, "***");
						System.out.println("[Integracao e-Frete]ConsultarPedagiosV2 CIOT Request: " + xmlLog);
					}

					String url = "P".equals(configVO.asString("AMBIENTEEFRETE")) ? "https://sistema.efrete.com.br" : "https://dev.efrete.com.br";
					String strRetorno = SoapHelper.sendSoapRequest(url + "/Services/ValePedagioParceiroService.asmx", "http://schemas.ipc.adm.br/efrete/valepedagioparceiro/ConsultarPedagiosV2", xmlBody.toString());


					if ("S".equals(configVO.asString("IMPXMLLOGEFRETE"))) {
						System.out.println("[Integracao e-Frete]ConsultarPedagiosV2 CIOT Response: " + strRetorno);
					}

					// A null response is turned into an error before the text cleanup below.
					if (strRetorno == null) throw new Exception("Retorno inválido.");


					// The standalone XML declaration is stripped before parsing, and only when it
					// matches this exact text, spacing included.
					strRetorno = strRetorno.replace("<?xml version=\"1.0\" standalone=\"yes\" ?>", "");
					// Every "&" is dropped, entities included, before parsing, so a value such as
					// "&amp;" in the response arrives as "amp;" in the parsed text.
					strRetorno = strRetorno.replaceAll("&", "");
					Document docResponse = null;
					try {
						docResponse = XMLUtils.buildDocumentFromString(strRetorno);
					} catch (Exception e) {
						e.printStackTrace();
						throw new RuntimeException("Erro no retorno do serviço ConsultarPedagiosV2. Não foi retornado um xml válido.", e);
					}

					Element rootResponse = docResponse.getRootElement();
					String sucesso = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ConsultarPedagiosV2Response//ConsultarPedagiosV2Result//Sucesso");

					// Anything other than a case-insensitive "true", a missing node included, is
					// treated as a failure and raises the service's exception message.
					if (!"true".equalsIgnoreCase(sucesso)) {
						String mensagem = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ConsultarPedagiosV2Response//ConsultarPedagiosV2Result//Excecao//Mensagem");
						throw new Exception(mensagem);
					}
					
					// Returns every toll plaza of every returned route; the caller sums them.
					return XMLUtils.SimpleXPath.selectNodes(rootResponse, "//ConsultarPedagiosV2Response//ConsultarPedagiosV2Result//Rotas//RotaPedagio//Praca");
				}
			}
		} finally {
			try {
				logout(configVO, token);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps the toll-tag issuer's description to the service's partner name. Spaces are removed and
	 * case ignored, so "Sem Parar" and "SEMPARAR" both give "SemParar"; any other description is
	 * rejected.
	 */
	private String getParceiroPedagio(EntityFacade dwfEntityFacade, DynamicVO afretamentoVO) throws Exception {
		DynamicVO emissorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsEmissorPedagio", afretamentoVO.asBigDecimal("CODEMISORPED"));
		String emissorPedagio = emissorVO.asString("DESCRICAO");
		emissorPedagio = emissorPedagio.replaceAll(" ", "").toLowerCase();

		String parceiroPedagio = "";
		if ("semparar".equals(emissorPedagio)) {
			parceiroPedagio = "SemParar";
		} else if ("conectcar".equals(emissorPedagio)) {
			parceiroPedagio = "ConectCar";
		} else if ("movemais".equals(emissorPedagio)) {
			parceiroPedagio = "MoveMais";
		} else if ("veloe".equals(emissorPedagio)) {
			parceiroPedagio = "Veloe";
		} else {
			throw new Exception("Não foi informado um emissor de pedágio válido. Valores aceitos: Sem Parar, Conect Car, Move Mais ou Veloe.");
		}

		return parceiroPedagio;
	}

	/**
	 * Sums the tag fare of each plaza, using the normal fare when the tag fare is empty and zero
	 * when both are empty. For example, plazas with tag 5.40, with only normal 7.10, and with
	 * neither total 12.50.
	 */
	public BigDecimal consultarValorPedagio(DynamicVO afretamentoVO) throws Exception {
		Collection<Element> pracas = getPracas(afretamentoVO);
		BigDecimal vlrPedagio = BigDecimal.ZERO;
		for (Element praca : pracas) {
			BigDecimal vlrPedagioPraca = StringUtils.isEmpty(XMLUtils.SimpleXPath.getNodeText(praca, "TarifaUsoTag")) ? null : BigDecimalUtil.valueOf(XMLUtils.SimpleXPath.getNodeText(praca, "TarifaUsoTag"));
			if (vlrPedagioPraca == null) {
				vlrPedagioPraca = StringUtils.isEmpty(XMLUtils.SimpleXPath.getNodeText(praca, "TarifaNormal")) ? null : BigDecimalUtil.valueOf(XMLUtils.SimpleXPath.getNodeText(praca, "TarifaNormal"));
			}
			vlrPedagio = vlrPedagio.add(BigDecimalUtil.getValueOrZero(vlrPedagioPraca));
		}

		return vlrPedagio;
	}


}

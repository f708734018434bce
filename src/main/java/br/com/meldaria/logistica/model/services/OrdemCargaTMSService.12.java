package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import org.jdom.Document;
import org.jdom.Element;

public class OrdemCargaTMSService {

	/**
	 * Retorna o código do parceiro pagador do frete.
	 */
	private BigDecimal getPagador(DynamicVO ordemCargaVO,DynamicVO roteiroVO,Collection<DynamicVO> notas) throws Exception {
		BigDecimal codParc = null;
		codParc = ordemCargaVO.asBigDecimal("CODPARCCLI");
		// Even when the load order has its own client, the route flag makes the notes override it.
		if("S".equals(roteiroVO.asString("USAPAGADORNOTAS"))) {
			codParc = null;
			for (DynamicVO notaVO : notas) {
				BigDecimal codParcPagador = null;
				if("R".equals(notaVO.asString("PAGADORFRETE"))) {
					codParcPagador = notaVO.asBigDecimal("CODPARCREM");
				} else if("D".equals(notaVO.asString("PAGADORFRETE"))) {
					codParcPagador = notaVO.asBigDecimal("CODPARCDEST");
				} else if("C".equals(notaVO.asString("PAGADORFRETE"))) {
					codParcPagador = notaVO.asBigDecimal("CODPARCCONSIG");
				}
				// The first note fixes the payer, and every later note is checked against it. A
				// null from the first note lets the next note set the payer instead.
				if(codParc == null) {
					codParc = codParcPagador;
				} else if(!codParc.equals(codParcPagador)){
					// All notes must resolve to one payer; a note with no recognised PAGADORFRETE
					// yields null, and a null after a non-null payer also counts as a conflict
					// here.
					throw new Exception("Não será possível gerar o CT-e/NFs-e, pois localizamos mais de um pagador de frete para as notas.");
				}
			}
			// If no note names a payer, fall back to the load order's client and then the route's
			// client, in that order.
			if(codParc == null) {
				codParc = ordemCargaVO.asBigDecimal("CODPARCCLI");
			}
			if(codParc == null) {
				codParc = roteiroVO.asBigDecimal("CODPARCCLI");
			}
		} else if(codParc == null) {
			codParc = roteiroVO.asBigDecimal("CODPARCCLI");
			if(codParc == null) {
				for (DynamicVO notaVO : notas) {
					BigDecimal codParcPagador = null;
					if("R".equals(notaVO.asString("PAGADORFRETE"))) {
						codParcPagador = notaVO.asBigDecimal("CODPARCREM");
					} else if("D".equals(notaVO.asString("PAGADORFRETE"))) {
						codParcPagador = notaVO.asBigDecimal("CODPARCDEST");
					} else if("C".equals(notaVO.asString("PAGADORFRETE"))) {
						codParcPagador = notaVO.asBigDecimal("CODPARCCONSIG");
					}
					if(codParc == null) {
						codParc = codParcPagador;
					} else if(!codParc.equals(codParcPagador)){
						throw new Exception("Não será possível gerar o CT-e/NFs-e, pois localizamos mais de um pagador de frete para as notas.");
					}
				}
			}
		} 
		return codParc;
	}

	/**
	 * Valida o XML da Caramuru
	 */
	private void validarXMLCaramuru(EntityFacade dwfEntityFacade,DynamicVO ordemCargaVO,DynamicVO roteiroVO) throws Exception {
		// The check runs only when the client partner has the validation flag set to "S".
		// Otherwise the method returns without doing anything.
		if(ordemCargaVO.asBigDecimal("CODPARCCLI") != null) {
			DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",ordemCargaVO.asBigDecimal("CODPARCCLI"));
			if(parceiroVO.containsProperty("AD_VALXMLCARAMURU") && "S".equals(parceiroVO.asString("AD_VALXMLCARAMURU"))) {
				String controle = ordemCargaVO.asString("AD_IDCONTROLE");
				String strArquivo = null;
				// With no control id yet, the file is found through the NF-e keys of the load
				// order's notes. With an existing id, it is looked up directly by that id.
				if(StringUtils.isEmpty(controle)) {
					Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsNotas","this.CODEMP = ? AND this.ORDEMCARGA = ?",new Object []{ordemCargaVO.asBigDecimal("CODEMP"),ordemCargaVO.asBigDecimal("ORDEMCARGA")}));
					// A load order with no notes cannot be checked, so it is rejected outright.
					if(notas.size() == 0) {
						throw new Exception("Não será possível gerar o CT-e. Não foi localizado nenhuma nota para esta viagem.");
					} else { 
						// Every note must have a downloaded file, or the whole check fails. The
						// control id and the file kept are those of the last note, because each
						// pass overwrites them.
						for (DynamicVO notaVO : notas) {
							String strWhere = "this.AD_CHAVESNFE LIKE ?";
							FinderWrapper finder = new FinderWrapper("TimpArquivosEmail",strWhere,new Object []{"%"+notaVO.asString("CHAVENFE")+"%"});
							// Newest download first, so only the most recent file matching the key
							// is used.
							finder.setOrderBy("this.DTDOWNLOAD DESC");
							Collection<DynamicVO> arquivos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
							if(arquivos.size() > 0) {
								DynamicVO arquivoVO = arquivos.iterator().next();
								ordemCargaVO.setProperty("AD_IDCONTROLE",arquivoVO.asString("AD_IDCONTROLE"));
								// The control id is written both to the in-memory record and to
								// the persisted entity. Later reads of ordemCargaVO rely on the
								// in-memory copy.
								PersistentLocalEntity persistentOrdemCarga = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",new Object[]{ordemCargaVO.asBigDecimal("CODEMP"),ordemCargaVO.asBigDecimal("ORDEMCARGA")});
								DynamicVO updOrdemCargaVO = (DynamicVO) persistentOrdemCarga.getValueObject();
								updOrdemCargaVO.setProperty("AD_IDCONTROLE",arquivoVO.asString("AD_IDCONTROLE"));
								persistentOrdemCarga.setValueObject((EntityVO) updOrdemCargaVO);
								strArquivo = new String(arquivoVO.asClob("ARQUIVO"));
							} else {
								throw new Exception(String.format("Não foi localizado arquivo de XML da Caramuru com a chave de NF-e '%s'.",notaVO.asString("CHAVENFE")));
							}
						}
					}
				} else {
					FinderWrapper finder = new FinderWrapper("TimpArquivosEmail","this.AD_IDCONTROLE = ?",new Object []{controle});
					finder.setOrderBy("this.DTDOWNLOAD DESC");
					Collection<DynamicVO> arquivos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
					if(arquivos.size() > 0) {
						DynamicVO arquivoVO = arquivos.iterator().next();
						strArquivo = new String(arquivoVO.asClob("ARQUIVO"));
					} else {
						throw new Exception(String.format("Não foi localizado arquivo de XML da Caramuru com o Controle '%s'.",controle));
					}
				}
				Document response = XMLUtils.buildDocumentFromString(strArquivo);
				Element rootResponse = response.getRootElement();
				StringBuffer mensagem = new StringBuffer();
				// A control id starting with "AUT" is checked only on freight value. Any other id
				// is checked on gross weight and toll instead.
				if(ordemCargaVO.asString("AD_IDCONTROLE").startsWith("AUT")) {
					BigDecimal vlrFrete = BigDecimal.ZERO;
					// A missing or unparsable value in the file is treated as zero, so it reports
					// a difference rather than failing.
					try {
						String strVlrFrete = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CONTROLE//VALORFRETE");
						vlrFrete = new BigDecimal(strVlrFrete);
					} catch (Exception e) {
					}
					// Both values are rounded to 2 decimals before comparing. For example,
					// 1500.004 and 1500.00 count as equal.
					if(BigDecimalUtil.getRounded(vlrFrete, 2).doubleValue() != BigDecimalUtil.getRounded(ordemCargaVO.asBigDecimal("VLRFRETEEMPRESA"), 2).doubleValue()) {
						mensagem.append("\nValor do Frete no XML(").append(BigDecimalUtil.toCurrency(vlrFrete)).append(") diferente do valor do CT-e(").append(BigDecimalUtil.toCurrency(ordemCargaVO.asBigDecimalOrZero("VLRFRETE"))).append(")");
					}
				} else {
					String strPesoTotal = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CONTROLE//PESOBRUTOTOTAL");
					// Weight is compared only when the file has the node. Toll is always compared,
					// with zero when absent.
					if(strPesoTotal != null) {
						BigDecimal vlrPesoTotal = BigDecimal.ZERO;
						try {
							vlrPesoTotal = new BigDecimal(strPesoTotal);
						} catch (Exception e) {
						}
						
						// Exact double comparison with no rounding. For example, 1000.5 against
						// 1000.50 is equal, but 1000.501 is not.
						if(vlrPesoTotal.doubleValue() != ordemCargaVO.asDouble("PESOTOTAL")) {
							mensagem.append("\nPeso bruto total no XML(").append(vlrPesoTotal).append(") diferente do peso do CT-e(").append(ordemCargaVO.asBigDecimalOrZero("PESOTOTAL")).append(")");
						}
					}
					BigDecimal vlrPedagio = BigDecimal.ZERO;
					try {
						String strVlrPedagio = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CONTROLE//VALORPEDAGIO");
						vlrPedagio = new BigDecimal(strVlrPedagio);
					} catch (Exception e) {
					}
					if(vlrPedagio.doubleValue() != ordemCargaVO.asDouble("VLRPEDAGIOTOT")) {
						mensagem.append("\nValor do Pedágio no XML(").append(BigDecimalUtil.toCurrency(vlrPedagio)).append(") diferente do valor do CT-e(").append(BigDecimalUtil.toCurrency(ordemCargaVO.asBigDecimalOrZero("VLRPEDAGIOTOT"))).append(")");
					}
				} 
				// The CNPJ is tried first, then the CPF when the CNPJ is empty.
				String cnpjTransportador = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//TRANSPORTADOR//CGC");
				if(StringUtils.isEmpty(cnpjTransportador)) {
					cnpjTransportador = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//TRANSPORTADOR//CPF");
				}
				DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",new Object []{ordemCargaVO.asBigDecimal("CODEMP")});
				if(!empresaVO.asString("CGC").equals(cnpjTransportador)) {
					mensagem.append("\nCNPJ do Transportador no XML(").append(cnpjTransportador).append(") diferente do CNPJ do CT-e(").append(empresaVO.asString("CGC")).append(")");
				}
				// Each party's document from the file is normalised to "" so it can be compared
				// with "" when the load order has no partner in that role.
				String cnpjRemetente = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//REMETENTE//CGC"));
				String cnpjRemetenteCTe = "";
				if(StringUtils.isEmpty(cnpjRemetente)) {
					cnpjRemetente = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//REMETENTE//CPF"));
				}
				// With no partner code, the expected value stays "". A file that does name this
				// party then shows up as a difference.
				if(ordemCargaVO.asBigDecimal("CODPARCREM") != null) {
					DynamicVO remetenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",new Object[] {ordemCargaVO.asBigDecimal("CODPARCREM")});
					cnpjRemetenteCTe = remetenteVO.asString("CGC_CPF");
				}
				if(!cnpjRemetenteCTe.equals(cnpjRemetente)) {
					mensagem.append("\nCNPJ do Remetente no XML(").append(cnpjRemetente).append(") diferente do CNPJ do CT-e(").append(cnpjRemetenteCTe).append(")");
				}
				String cnpjDestinatario = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//DESTINATARIO//CGC"));
				String cnpjDestinatarioCTe = "";
				if(StringUtils.isEmpty(cnpjDestinatario)) {					
					cnpjDestinatario = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//DESTINATARIO//CPF"));
				}
				if(ordemCargaVO.asBigDecimal("CODPARCDEST") != null) {
					DynamicVO destinatarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",new Object[] {ordemCargaVO.asBigDecimal("CODPARCDEST")});
					cnpjDestinatarioCTe = destinatarioVO.asString("CGC_CPF");
				}
				if(!cnpjDestinatarioCTe.equals(cnpjDestinatario)) {
					mensagem.append("\nCNPJ do Destinatário no XML(").append(cnpjDestinatario).append(") diferente do CNPJ do CT-e(").append(cnpjDestinatarioCTe).append(")");
				}
				String cnpjExpedidor = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//EXPEDIDOR//CGC"));
				String cnpjExpedidorCTe = "";
				if(StringUtils.isEmpty(cnpjExpedidor)) {
					cnpjExpedidor = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//EXPEDIDOR//CPF"));
				}
				if(ordemCargaVO.asBigDecimal("CODPARCCOL") != null) {
					DynamicVO expedidorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",new Object[] {ordemCargaVO.asBigDecimal("CODPARCCOL")});
					cnpjExpedidorCTe = expedidorVO.asString("CGC_CPF");
				}
				if(!cnpjExpedidorCTe.equals(cnpjExpedidor)) {
					mensagem.append("\nCNPJ do Expedidor no XML(").append(cnpjExpedidor).append(") diferente do CNPJ do CT-e(").append(cnpjExpedidorCTe).append(")");
				}
				String cnpjRecebedor = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//RECEBEDOR//CGC"));
				String cnpjRecebedorCTe = "";
				if(StringUtils.isEmpty(cnpjRecebedor)) {
					cnpjRecebedor = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//RECEBEDOR//CPF"));
				}
				if(ordemCargaVO.asBigDecimal("CODPARCENT") != null) {
					DynamicVO recebedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",new Object[] {ordemCargaVO.asBigDecimal("CODPARCENT")});
					cnpjRecebedorCTe = recebedorVO.asString("CGC_CPF");
				}
				if(!cnpjRecebedorCTe.equals(cnpjRecebedor)) {
					mensagem.append("\nCNPJ do Recebedor no XML(").append(cnpjRecebedor).append(") diferente do CNPJ do CT-e(").append(cnpjRecebedorCTe).append(")");
				}
				// Plates are compared only when the file gives one. The vehicle plate is formatted
				// first so both sides use the same layout.
				String placa1 = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CONTROLE//PLACA1"));
				if(StringUtils.isNotEmpty(placa1)) {
					String placa = "";
					if(ordemCargaVO.asBigDecimal("CODVEICULO") != null) {
						DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",new Object[] {ordemCargaVO.asBigDecimal("CODVEICULO")});
						placa = StringUtils.formataPlaca(veiculoVO.asString("PLACA"));
					}
					if(!placa1.equals(placa)) {
						mensagem.append("\nPlaca do veículo 1 no XML(").append(placa1).append(") diferente da placa do CT-e(").append(placa).append(")");
					}
				}
				String placa2 = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CONTROLE//PLACA2"));
				if(StringUtils.isNotEmpty(placa2)) {
					String placa = "";
					// Plate 2 maps to CODVEI1 and plate 3 to CODVEI2, one slot behind the plate
					// number.
					if(ordemCargaVO.asBigDecimal("CODVEI1") != null) {
						DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",new Object[] {ordemCargaVO.asBigDecimal("CODVEI1")});
						placa = StringUtils.formataPlaca(veiculoVO.asString("PLACA"));
					}
					if(!placa2.equals(placa)) {
						mensagem.append("\nPlaca do veículo 2 no XML(").append(placa2).append(") diferente da placa do CT-e(").append(placa).append(")");
					}
				}
				String placa3 = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CONTROLE//PLACA3"));
				if(StringUtils.isNotEmpty(placa3)) {
					String placa = "";
					if(ordemCargaVO.asBigDecimal("CODVEI2") != null) {
						DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",new Object[] {ordemCargaVO.asBigDecimal("CODVEI2")});
						placa = StringUtils.formataPlaca(veiculoVO.asString("PLACA"));
					}
					if(!placa3.equals(placa)) {
						mensagem.append("\nPlaca do veículo 3 no XML(").append(placa3).append(") diferente da placa do CT-e(").append(placa).append(")");
					}
				}
				// Each NF-e key listed in the file must exist among this load order's notes. Notes
				// in the order but absent from the file are not reported.
				Collection<Element> itens = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//NOTAFISCAL//item");
				for (Element item : itens) {
					String chaveNFe = XMLUtils.SimpleXPath.getNodeText(item, "//CHAVENF");
					Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsNotas", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CHAVENFE = ?",new Object[] {ordemCargaVO.asBigDecimal("CODEMP"),ordemCargaVO.asBigDecimal("ORDEMCARGA"),chaveNFe}));
					if(notas.size() == 0) {
						mensagem.append("\nNo XML foi informado a chave NF-e '").append(chaveNFe).append("', porém não foi localizada no CT-e");
					}
				}
				// All differences are gathered first and raised together in one exception, so the
				// user sees every mismatch at once.
				if(mensagem.length() > 0) {
					mensagem.insert(0, "Foram encontradas diferenças entre o XML da CARAMURU e o CT-e:\n");
					throw new Exception(mensagem.toString());
				}
			}
		}
	}

}

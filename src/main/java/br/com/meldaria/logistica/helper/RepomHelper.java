/*
 * Builds SOAP envelopes as text for a remote freight-payment service, posts them through
 * SoapHelper, and turns each XML reply into a message for the user, a thrown error, or a
 * settlement of local financial records. The ANTT registration sends owner, driver, main vehicle
 * and last trailer blocks, each made by its own builder from partner, vehicle and city lookups.
 * emiteContabil and emiteFinanceiro download fixed-width export text, cut it into fields with copy
 * and its variants, follow payment, charter and charter item to a financial record, settle it, and
 * count the settlements in the instance counters. Static methods settle, pay off or reverse
 * records inside session transactions and, when the local step fails after the remote one
 * succeeded, queue an e-mail before throwing. Each service call picks production or homologation
 * from AMBIENTEREP and prints request and reply when IMPXMLLOGREP is "S", with the signature
 * masked in the request.
 */
package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Classe utilizada para formatar o XML conforme à necessidade e 
 * enfim enviá-lo para o Repom. 
 */
public class RepomHelper {

	/**
	 * Endereço do WebService da Repom - Integração Produção
	 */
	public static final String URL_REPOM_INTEGRACAO_PRODUCAO = "https://www.repom.com.br/repomintegracaows/integracao/integracao.asmx";
	/**
	 * Endereço do WebService da Repom - Integração Homologação
	 */
	public static final String URL_REPOM_INTEGRACAO_HOMOLOGACAO = "https://qa.repom.com.br/repomintegracaows/integracao/integracao.asmx";
	/**
	 * Endereço do WebService da Repom - Expedição Produção
	 */
	public static final String URL_REPOM_EXPEDICAO_PRODUCAO = "https://www.repom.com.br/repomws/expedicao.asmx";
	/**
	 * Endereço do WebService da Repom - Expedição Homologação
	 */
	public static final String URL_REPOM_EXPEDICAO_HOMOLOGACAO = "https://qa.repom.com.br/repomws/expedicao.asmx";
	/**
	 * Endereço do WebService da Repom - Conciliação Produção
	 */
	public static final String URL_REPOM_CONCILIACAO_PRODUCAO = "https://www.repom.com.br/repomWS/Conciliacao.asmx";
	/**
	 * Endereço do WebService da Repom - Conciliação Homologação
	 */
	public static final String URL_REPOM_CONCILIACAO_HOMOLOGACAO = "https://qa.repom.com.br/repomWS/Conciliacao.asmx";

	/**
	 * Tipo - Contas a receber.
	 */
	public static final String TIPO_REPOM = "CR";

	/**
	 * Shared dd/MM/yyyy formatter. Callers clone it before each format or parse because
	 * SimpleDateFormat keeps mutable state and is not thread-safe, so a single static instance
	 * must not be used directly from concurrent calls.
	 */
	private static final SimpleDateFormat dtFormatddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Transaction names as read from the accounting export after trimming. A SEST line is held
	 * back and added to the next SENAT line. INSS and IRRF lines are settled on their own.
	 */
	private static final String TIPO_SEST = "SEST"; 
	private static final String TIPO_SENAT = "SENAT"; 
	private static final String TIPO_INSS = "INSS"; 
	private static final String TIPO_IRRF = "IRRF";
	
	/**
	 * Three-character codes. PGTO_ADIANTAMENTO decides which financial-export lines are processed
	 * at all, and together with PGTO_SALDO_FRETE it chooses the charge type in
	 * baixarEmitenteFinanceiro.
	 */
	private static final String PGTO_ADIANTAMENTO = "001"; 
	private static final String PGTO_SALDO_FRETE = "003";
	
	/**
	 * Settlement counters for this instance, raised only after a settlement succeeds. Nothing here
	 * resets them, so repeated calls on the same object keep adding, and the getters report the
	 * running totals.
	 */
	private int qtdContabilBaixado = 0; 
	private int qtdFinanceiroBaixado = 0;
	
	/**
	 * Oculta a assinatura digital do XML antes de gravá-lo no log.
	 * 
	 * @param xml
	 * @param configVO
	 * @return String
	 */
	private static String ocultarAssinatura(String xml, DynamicVO configVO) {
		// The signature is read from the same configuration record that was written into the
		// envelope, so every literal occurrence of it in the text is replaced by asterisks before
		// printing.
		String assinatura = configVO.asString("ASSINATURAREP");
		// When no signature is configured there is nothing to mask, and the text is returned
		// unchanged.
		if(StringUtils.isEmpty(assinatura)) {
			return xml;
		}
		return xml.replace(assinatura, "****");
	}
	
	/**
	 * O método retorna um texto que apresenta o resultado da integração com o Repom, seja 
	 * com sucesso ou não. 
	 * 
	 * @param DynamicVO composicaoVO
	 * @throws Exception
	 * @return String 
	 */
	public String integrarDadosCadastroNacionalANTT(DynamicVO composicaoVO) throws Exception {
		// The configuration is the TmsConfiguracao record with key 1. It supplies the client code,
		// the signature, the environment flag and the log flag used further down.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		
		//Seleciona a última carreta para ser formatada no XML em formato String. 
		BigDecimal ultimaCarreta = null;
		// Stays empty when the composition has no trailer, so the carreta parameter is then sent
		// as an empty CDATA section.
		String strXmlInCarreta = "";
		BigDecimal numEixos = BigDecimal.ZERO;
		// Only the highest-numbered trailer that is filled in is sent: CARRETA3 wins over
		// CARRETA2, which wins over CARRETA1. The axle count is taken only from that trailer's
		// wheel type. Example: a composition with CARRETA1 and CARRETA2 sends CARRETA2, with the
		// NUMEIXO of its TmsTipoRodado.
		if(composicaoVO.asBigDecimal("CARRETA3") != null) {
			ultimaCarreta = composicaoVO.asBigDecimal("CARRETA3");
			DynamicVO carretaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", composicaoVO.asBigDecimal("CARRETA3"));
			// A trailer without CODTIPRD keeps numEixos at zero. asBigDecimalOrZero also gives
			// zero when the wheel type has no NUMEIXO.
			if(carretaVO.asString("CODTIPRD") != null) {
				DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", new Object[] {carretaVO.asString("CODTIPRD")});
				numEixos = numEixos.add(tipoRodadoVO.asBigDecimalOrZero("NUMEIXO"));
			}
		} else if(composicaoVO.asBigDecimal("CARRETA2") != null) {
			ultimaCarreta = composicaoVO.asBigDecimal("CARRETA2");
			DynamicVO carretaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", composicaoVO.asBigDecimal("CARRETA2"));
			if(carretaVO.asString("CODTIPRD") != null) {
				DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", new Object[] {carretaVO.asString("CODTIPRD")});
				numEixos = numEixos.add(tipoRodadoVO.asBigDecimalOrZero("NUMEIXO"));
			}
		} else if(composicaoVO.asBigDecimal("CARRETA1") != null) {
			ultimaCarreta = composicaoVO.asBigDecimal("CARRETA1");
			DynamicVO carretaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", composicaoVO.asBigDecimal("CARRETA1"));
			if(carretaVO.asString("CODTIPRD") != null) {
				DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", new Object[] {carretaVO.asString("CODTIPRD")});
				numEixos = numEixos.add(tipoRodadoVO.asBigDecimalOrZero("NUMEIXO"));
			}
		}
		// montaXmlCarreta runs only when some trailer was found. The owner checks in the vehicle
		// and trailer builders throw before anything is sent, so a missing owner aborts the whole
		// registration.
		if(ultimaCarreta != null) {
			strXmlInCarreta = montaXmlCarreta(composicaoVO, ultimaCarreta, numEixos);
		}
		//Montagem do XML
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append(  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomIntegracaoWs/Integracao\">");
	    xmlBody.append(  "    <soapenv:Header/>");
	    xmlBody.append(  "    <soapenv:Body>");
	    xmlBody.append(  "      <int:IntegraDadosCadastroNacionalANTT>");
	    // The client code and the digital signature identify the caller. The same two
	    // configuration values go into every envelope built in this class.
	    xmlBody.append(  "         <int:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</int:strCliente>");
	    xmlBody.append(  "         <int:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</int:strAssinaturaDigital>");
	    // Each inner block is plain XML text wrapped in CDATA, so the service receives it as a
	    // string parameter. For this reason free-text values inside the blocks go through
	    // escapeXml, so that an ampersand or angle bracket cannot break the inner XML.
	    xmlBody.append(  "         <int:strXmlInContratado><![CDATA["); //Geração do bloco de contratado
	    xmlBody.append(montaXmlContratado(composicaoVO));
	    xmlBody.append(  "]]></int:strXmlInContratado>");
	    xmlBody.append(  "         <int:strXmlInMotorista><![CDATA["); //Geração do bloco de motoristas
	    xmlBody.append(montaXmlMotorista(composicaoVO));
	    xmlBody.append(  "]]></int:strXmlInMotorista>");
	    xmlBody.append(  "         <int:strXmlInVeiculo><![CDATA["); //Geração do bloco de veículo
	    xmlBody.append(montaXmlVeiculo(composicaoVO));
	    xmlBody.append(  "]]></int:strXmlInVeiculo>");
	    xmlBody.append(  "         <int:strXmlInCarreta><![CDATA["); //Geração do bloco de carreta
	    xmlBody.append(strXmlInCarreta);
	    xmlBody.append(  "]]></int:strXmlInCarreta>");
	    // strXmlOut and strXmlErr are sent empty; the reply is read back from the response
	    // envelope instead.
	    xmlBody.append(  "         <int:strXmlOut>").append("</int:strXmlOut>");
	    xmlBody.append(  "         <int:strXmlErr>").append("</int:strXmlErr>");
	    xmlBody.append(  "      </int:IntegraDadosCadastroNacionalANTT>");
	    xmlBody.append(  "    </soapenv:Body>");
	    xmlBody.append(  "</soapenv:Envelope>");
	    // The request is printed to standard output only when IMPXMLLOGREP is "S", and always
	    // through ocultarAssinatura.
	    if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
	    	System.out.println("Envio IntegraDadosCadastroNacionalANTT: " + ocultarAssinatura(xmlBody.toString(), configVO));
	    }
	    // "P" in AMBIENTEREP selects the production integration address. Any other value, null
	    // included, selects homologation.
	    String retorno = SoapHelper.sendSoapRequest("P".equals(configVO.asString("AMBIENTEREP")) ? URL_REPOM_INTEGRACAO_PRODUCAO : URL_REPOM_INTEGRACAO_HOMOLOGACAO,
	    		"http://www.repom.com.br/RepomIntegracaoWs/Integracao/IntegraDadosCadastroNacionalANTT", xmlBody.toString());
	    // The message is built up section by section: overall result, then contracted party,
	    // vehicle and trailer, then the general errors.
	    StringBuffer mensagemRetorno = new StringBuffer();
	    // A null reply is reported in the returned text rather than thrown, unlike the
	    // reconciliation methods, which throw in the same case.
	    if(retorno != null) { //Caso o Repom retorne algo.
		    if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
		    	System.out.println("Retorno IntegraDadosCadastroNacionalANTT: " + retorno);
		    }
	    	Document response = XMLUtils.buildDocumentFromString(retorno);
	    	Element rootResponse = response.getRootElement();
	    	// The overall result counts as done only for the literal "true". Any other text, or a
	    	// missing node, gives "Não Concluído".
	    	String result = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//IntegraDadosCadastroNacionalANTTResponse//IntegraDadosCadastroNacionalANTTResult");
	    	mensagemRetorno.append("Cadastro ANTT ");
	    	if("true".equals(result)) {
	    		mensagemRetorno.append("Concluído.");
	    	} else {
	    		mensagemRetorno.append("Não Concluído.");
	    	}
	    	// Each block marks validation with "1". Any other value, empty included, is shown as
	    	// "Não". The contracted party's validity date is added only when the service returned
	    	// one.
	    	String contratadoValidado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//contratado//retorno_antt//validado_antt");
	    	String contratadoRntrc = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//contratado//retorno_antt//rntrc_data_validade");
	    	mensagemRetorno.append("\n\nContratado validado ANTT: ").append("1".equals(contratadoValidado) ? "Sim" : "Não");
	    	if(!StringUtils.isEmpty(contratadoRntrc)) {
	    		mensagemRetorno.append("\nContratado data validade: ").append(contratadoRntrc);
	    	}
	    	// addErros adds only entries that have a description, each labelled with the block
	    	// name.
	    	addErros(rootResponse, "//contratado//retorno_antt//contratado_erros_antt//contratado_erro_antt", mensagemRetorno, "contratado");
	    	String veiculoValidado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//veiculo//retorno_antt//validado_antt");
	    	mensagemRetorno.append("\n\nVeículo validado ANTT: ").append("1".equals(veiculoValidado) ? "Sim" : "Não");
	    	addErros(rootResponse, "//veiculo//retorno_antt//veiculo_erros_antt//veiculo_erro_antt", mensagemRetorno, "veículo");
	    	String carretaValidado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//carreta//retorno_antt//validado_antt");
	    	mensagemRetorno.append("\n\nCarreta validado ANTT: ").append("1".equals(carretaValidado) ? "Sim" : "Não");
	    	addErros(rootResponse, "//carreta//retorno_antt//carreta_erros_antt//carreta_erro_antt", mensagemRetorno, "carreta");
	    	// General errors are listed after the block results, one "code-description" per line.
	    	// The heading is added only when at least one error exists.
	    	Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
	    	if(erros.size() > 0) {
	    		mensagemRetorno.append("\n\nRetorno Repom:");
	    	}
	    	for(Element erro : erros) {
	    		String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "erro_codigo");
	    		String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "erro_descricao");
	    		mensagemRetorno.append("\n").append(codigo).append("-").append(descricao);
	    	}
	    } else {
	    	mensagemRetorno.append("Não foi retornado resultado pelo Repom.");
	    }
	    return mensagemRetorno.toString();
	}

	
	/**
	 * Adiciona os erros de Contratado, Veículo e Carroceria.
	 * 
	 * @param rootResponse
	 * @param path
	 * @param result
	 * @param nomeErro
	 */
	private void addErros(Element rootResponse, String path, StringBuffer result, String nomeErro) {
		// Each matching error node adds one line such as "Erro veículo: 12-descrição". An entry
		// with an empty description is skipped even when it has a code.
		Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, path);
    	for(Element erro : erros) {
    		String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "erro_codigo");
    		String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "erro_descricao");
    		if(!StringUtils.isEmpty(descricao)) {
    			result.append(String.format("\nErro %s: %s-%s", nomeErro, codigo, descricao));
    		}
    	}
	}

	/**
	 * Monta o XML do Contratado. Quem seria o proprietário.
	 * 
	 * @param DynamicVO composicaoVO
	 * @return String
	 * @throws Exception
	 */
	private String montaXmlContratado(DynamicVO composicaoVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// The owner comes from the composition's CODPROPANTT. Without it the method returns null,
		// and no partner lookup takes place.
		BigDecimal codParcProprietario = composicaoVO.asBigDecimal("CODPROPANTT");
		if(codParcProprietario != null) {
			DynamicVO parceiroProprietarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParcProprietario});
			StringBuilder xmlContratado = new StringBuilder();
			String tipPessoa = null;
			// pessoa_tipo is "0" when TIPPESSOA is "F". Otherwise it is "1" when SIMPLES is "S",
			// and "2" in every other case. TIPPESSOA is tested first, so a partner with "F" gets
			// "0" even when SIMPLES is "S".
			if("F".equals(parceiroProprietarioVO.asString("TIPPESSOA"))) {
				tipPessoa = "0";
			} else if("S".equals(parceiroProprietarioVO.asString("SIMPLES"))) {
				tipPessoa = "1";
			} else {
				tipPessoa = "2";
			}
			Date dtValidadeRNTRC = parceiroProprietarioVO.asTimestamp("DTVALRNTRC");
			// A new formatter is created for this call, so it does not touch the shared static
			// one. A missing RNTRC validity date is sent as an empty tag.
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			String rntrcDtVenc = dtValidadeRNTRC == null ? "" : formatter.format(dtValidadeRNTRC);
			String nomePai = null; 
			String nomeMae = null;
			// The father's and mother's names come from the ComplementoParc sub-record. Without
			// that record both are sent as empty tags.
			DynamicVO complementoVO = parceiroProprietarioVO.asDymamicVO("ComplementoParc");
			if(complementoVO != null) {
				nomePai = complementoVO.asString("PAI");
				nomeMae = complementoVO.asString("MAE");
			}
			xmlContratado.append(     "<contratado>");
			// Document numbers, CEP and state are appended without escaping. Names, address,
			// district, city, e-mail and contact pass through escapeXml.
			xmlContratado.append(     "              <contratado_cnpj_cpf>").append(parceiroProprietarioVO.asString("CGC_CPF")).append("</contratado_cnpj_cpf>");
			xmlContratado.append(     "              <pessoa_tipo>").append(tipPessoa).append("</pessoa_tipo>");
			xmlContratado.append(     "              <nome_contratado>").append(escapeXml(parceiroProprietarioVO.asString("RAZAOSOCIAL"))).append("</nome_contratado>");
			xmlContratado.append(     "              <nome_fantasia>").append(escapeXml(parceiroProprietarioVO.asString("NOMEPARC"))).append("</nome_fantasia>");
			xmlContratado.append(     "              <endereco>").append(escapeXml(getEndereco(parceiroProprietarioVO))).append("</endereco>");
			xmlContratado.append(     "              <bairro>").append(escapeXml(getBairro(parceiroProprietarioVO))).append("</bairro>");
			xmlContratado.append(     "              <cidade>").append(escapeXml(getNomeCidade(parceiroProprietarioVO.asBigDecimal("CODCID")))).append("</cidade>");
			xmlContratado.append(     "              <cep>").append(parceiroProprietarioVO.asString("CEP")).append("</cep>");
			// The state is derived from the same CODCID as the city name, via getNomeUF.
			xmlContratado.append(     "              <estado>").append(getNomeUF(parceiroProprietarioVO.asBigDecimal("CODCID"))).append("</estado>");
			xmlContratado.append(     "              <telefone1>").append(StringUtils.getNullAsEmpty(parceiroProprietarioVO.asString("TELEFONE"))).append("</telefone1>");
			xmlContratado.append(     "              <telefone2>").append("</telefone2>");
			// telefone2 is always empty. The FAX column fills the celular tag.
			xmlContratado.append(     "              <celular>").append(StringUtils.getNullAsEmpty(parceiroProprietarioVO.asString("FAX"))).append("</celular>");
			xmlContratado.append(     "              <email>").append(escapeXml(StringUtils.getNullAsEmpty(parceiroProprietarioVO.asString("EMAIL")))).append("</email>");
			xmlContratado.append(     "              <contato>").append(escapeXml(getContato(parceiroProprietarioVO))).append("</contato>");
			xmlContratado.append(     "              <nome_pai>").append(escapeXml(StringUtils.getNullAsEmpty(nomePai))).append("</nome_pai>");
			xmlContratado.append(     "              <nome_mae>").append(escapeXml(StringUtils.getNullAsEmpty(nomeMae))).append("</nome_mae>");
			xmlContratado.append(     "              <dependentes>").append(parceiroProprietarioVO.asBigDecimalOrZero("QTDDEPENDENTES")).append("</dependentes>");
			xmlContratado.append(     "              <inss_codigo>").append(StringUtils.getNullAsEmpty(parceiroProprietarioVO.asString("CEI"))).append("</inss_codigo>");
			// inss_simplificado is fixed at 0, and the RNTRC issue date is sent empty. Only the
			// validity date is filled.
			xmlContratado.append(     "              <inss_simplificado>").append(0).append("</inss_simplificado>");
			xmlContratado.append(     "              <rntrc_codigo>").append(StringUtils.getNullAsEmpty(parceiroProprietarioVO.asString("RNTRC"))).append("</rntrc_codigo>");
			xmlContratado.append(     "              <rntrc_data_emissao>").append("</rntrc_data_emissao>");
			xmlContratado.append(     "              <rntrc_data_vencimento>").append(rntrcDtVenc).append("</rntrc_data_vencimento>");
			xmlContratado.append(     "              <dados_bancarios>");
			xmlContratado.append(     "                            <banco>").append(StringUtils.getNullAsEmpty(parceiroProprietarioVO.asBigDecimal("CODBCO"))).append("</banco>");
			xmlContratado.append(     "                            <agencia>").append(StringUtils.getNullAsEmpty(parceiroProprietarioVO.asString("CODAGE"))).append("</agencia>");
			xmlContratado.append(     "                            <agencia_dv>").append("</agencia_dv>");
			// An account number containing a hyphen is split at the first hyphen into number and
			// check digit. "12345-6" gives "12345" and "6"; "12-3-4" gives "12" and "3-4". Without
			// a hyphen the whole value is sent as the number and the digit tag stays empty.
			if(StringUtils.getNullAsEmpty(parceiroProprietarioVO.asString("CODCTABCO")).indexOf("-") > -1) {
				String conta = parceiroProprietarioVO.asString("CODCTABCO");
				String contaSemDig = conta.substring(0, conta.indexOf("-"));
				String digito = conta.substring(conta.indexOf("-") + 1);
				xmlContratado.append( "                            <conta_corrente>").append(contaSemDig).append("</conta_corrente>");
				xmlContratado.append( "                            <conta_corrente_dv>").append(digito).append("</conta_corrente_dv>");
			} else { //Caso não tenha digito
				xmlContratado.append( "                            <conta_corrente>").append(StringUtils.getNullAsEmpty(parceiroProprietarioVO.asString("CODCTABCO"))).append("</conta_corrente>");
				xmlContratado.append( "                            <conta_corrente_dv>").append("</conta_corrente_dv>");
			}
			// The account holder's name and document repeat the owner's NOMEPARC and CGC_CPF.
			xmlContratado.append(     "                            <titular_conta_corrente>").append(escapeXml(parceiroProprietarioVO.asString("NOMEPARC"))).append("</titular_conta_corrente>");
			xmlContratado.append(     "                            <titular_cnpj_cpf_conta_corrente>").append(parceiroProprietarioVO.asString("CGC_CPF")).append("</titular_cnpj_cpf_conta_corrente>");
			xmlContratado.append(     "              </dados_bancarios>");
			xmlContratado.append(     "</contratado>");
			return xmlContratado.toString();
		}
		return null;
	}
	
	/**
	 * Escapes only &, < and >, which is enough for element text inside the CDATA blocks. & is
	 * replaced first so that the ampersands added by &lt; and &gt; are not escaped a second time.
	 * Example: "A<B&C" becomes "A&lt;B&amp;C". Null is returned as null.
	 */
	private static String escapeXml(String texto) {
		if(texto == null) {
			return null;
		}
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Monta o XML do motorista.
	 * 
	 * @param DynamicVO composicaoVO
	 * @return String
	 * @throws Exception
	 */
	public String montaXmlMotorista(DynamicVO composicaoVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// The driver is the composition's CODMOTPRINC. Without it the method returns null, and no
		// vehicle check is made.
		BigDecimal codParcMotorista = composicaoVO.asBigDecimal("CODMOTPRINC");
		if(codParcMotorista != null) {
			DynamicVO parceiroMotoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParcMotorista});
			// For the driver, contratado_cnpj_cpf comes from the owner recorded on the main
			// vehicle (CODPARCPROPANTT). It does not come from the composition's CODPROPANTT,
			// which montaXmlContratado uses.
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] {composicaoVO.asBigDecimal("CODVEICULO")});
			// When the vehicle's owner reads as 0, an exception naming the plate is thrown while
			// the envelope is still being built, before any request is sent.
			if(veiculoVO.asInt("CODPARCPROPANTT") == 0) {
				throw new Exception("Proprietário do veículo deve ser informado no veículo " + veiculoVO.asString("PLACA"));
			}
			DynamicVO parceiroProprietarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {veiculoVO.asBigDecimal("CODPARCPROPANTT")});
			
			StringBuilder xmlMotorista = new StringBuilder();
			Timestamp dtNasc = parceiroMotoristaVO.asTimestamp("DTNASC");
			Timestamp dtEmisaoRG = parceiroMotoristaVO.asTimestamp("DTEMISAORG");
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			String dtNascMot = dtNasc == null ? "" : formatter.format(dtNasc);
			String strEmissaoRG = dtEmisaoRG == null ? "" : formatter.format(dtEmisaoRG);
			String nroCNH = "";
			String catCNH = "";
			String strValCNH = ""; 
			String strPrimeiraCNH = ""; 
			String strEmissaoCNH = ""; 
			BigDecimal codCidNat = null; 
			String nmPai = null; 
			String nmMae = null;
			String estadoRG = "";
			DynamicVO complementoVO = parceiroMotoristaVO.asDymamicVO("ComplementoParc");
			// The CNH data, birthplace and parents' names all depend on the complement record.
			// Without it they are sent as empty tags.
			if(complementoVO != null) { //Caso tenha o formulário de complemento
				codCidNat = complementoVO.asBigDecimal("NATURALIDADE");
				nmPai = complementoVO.asString("PAI"); 
				nmMae = complementoVO.asString("MAE");
				Timestamp dtValCNH = complementoVO.asTimestamp("VENCIMENTOCNH");
				strValCNH = dtValCNH == null ? "" : formatter.format(dtValCNH);
				Timestamp primeiraCNH = complementoVO.asTimestamp("DTPRIMEIRACNH");
				strPrimeiraCNH = primeiraCNH == null ? "" : formatter.format(primeiraCNH);
				Timestamp emissaoCNH = complementoVO.asTimestamp("DTEMISAOCNHATUAL");
				strEmissaoCNH = emissaoCNH == null ? "" : formatter.format(emissaoCNH);
				nroCNH = StringUtils.getNullAsEmpty(complementoVO.asString("NROCNH"));
				catCNH = StringUtils.getNullAsEmpty(complementoVO.asString("CATEGORIACNH"));
			}
			// The issuing state is the last two characters of EMISSORRG when it is longer than
			// two; "SSPXX" yields "XX". A value of two characters or fewer is sent whole, and a
			// null EMISSORRG leaves the tag empty. The full EMISSORRG still goes in
			// rg_orgao_emissor.
			if(parceiroMotoristaVO.asString("EMISSORRG") != null) {
				estadoRG = parceiroMotoristaVO.asString("EMISSORRG");
				if(estadoRG.length() > 2) {
					estadoRG = estadoRG.substring(estadoRG.length() - 2, estadoRG.length());
				}
			}
			//Composição do XML do motorista.
			xmlMotorista.append(     "<motorista>");
			xmlMotorista.append(     "              <cpf>").append(parceiroMotoristaVO.asString("CGC_CPF")).append("</cpf>");
			xmlMotorista.append(     "              <contratado_cnpj_cpf>").append(parceiroProprietarioVO.asString("CGC_CPF")).append("</contratado_cnpj_cpf>");
			xmlMotorista.append(     "              <nome>").append(escapeXml(parceiroMotoristaVO.asString("NOMEPARC"))).append("</nome>");
			xmlMotorista.append(     "              <endereco>").append(escapeXml(getEndereco(parceiroMotoristaVO))).append("</endereco>");
			xmlMotorista.append(     "              <bairro>").append(escapeXml(getBairro(parceiroMotoristaVO))).append("</bairro>");
			xmlMotorista.append(     "              <cidade>").append(escapeXml(getNomeCidade(parceiroMotoristaVO.asBigDecimal("CODCID")))).append("</cidade>");
			xmlMotorista.append(     "              <cep>").append(parceiroMotoristaVO.asString("CEP")).append("</cep>");
			xmlMotorista.append(     "              <estado>").append(getNomeUF(parceiroMotoristaVO.asBigDecimal("CODCID"))).append("</estado>");
			xmlMotorista.append(     "              <telefone>").append(StringUtils.getNullAsEmpty(parceiroMotoristaVO.asString("TELEFONE"))).append("</telefone>");
			xmlMotorista.append(     "              <celular>").append(StringUtils.getNullAsEmpty(parceiroMotoristaVO.asString("FAX"))).append("</celular>");
			xmlMotorista.append(     "              <email>").append(escapeXml(StringUtils.getNullAsEmpty(parceiroMotoristaVO.asString("EMAIL")))).append("</email>");
			// Birthplace city and state are looked up from NATURALIDADE, a city code. Both lookups
			// return null when it is absent, and getNullAsEmpty turns that into empty tags.
			xmlMotorista.append(     "              <naturalidade>").append(StringUtils.getNullAsEmpty(getNomeCidade(codCidNat))).append("</naturalidade>");
			xmlMotorista.append(     "              <naturalidade_estado>").append(StringUtils.getNullAsEmpty(getNomeUF(codCidNat))).append("</naturalidade_estado>");
			xmlMotorista.append(     "              <data_nascimento>").append(dtNascMot).append("</data_nascimento>");
			xmlMotorista.append(     "              <nome_pai>").append(escapeXml(StringUtils.getNullAsEmpty(nmPai))).append("</nome_pai>");
			xmlMotorista.append(     "              <nome_mae>").append(escapeXml(StringUtils.getNullAsEmpty(nmMae))).append("</nome_mae>");
			xmlMotorista.append(     "              <rg>").append(StringUtils.getNullAsEmpty(parceiroMotoristaVO.asString("IDENTINSCESTAD"))).append("</rg>");
			xmlMotorista.append(     "              <rg_data_emissao>").append(strEmissaoRG).append("</rg_data_emissao>");
			xmlMotorista.append(     "              <rg_orgao_emissor>").append(StringUtils.getNullAsEmpty(parceiroMotoristaVO.asString("EMISSORRG"))).append("</rg_orgao_emissor>");
			xmlMotorista.append(     "              <rg_estado_emissor>").append(estadoRG).append("</rg_estado_emissor>");
			xmlMotorista.append(     "              <carteira_habilitacao>").append(nroCNH).append("</carteira_habilitacao>");
			xmlMotorista.append(     "              <carteira_habilitacao_data_emissao>").append(strEmissaoCNH).append("</carteira_habilitacao_data_emissao>");
			xmlMotorista.append(     "              <carteira_habilitacao_categoria>").append(catCNH).append("</carteira_habilitacao_categoria>");
			xmlMotorista.append(     "              <carteira_habilitacao_data_validade>").append(strValCNH).append("</carteira_habilitacao_data_validade>");
			xmlMotorista.append(     "              <carteira_habilitacao_data_habilitacao>").append(strPrimeiraCNH).append("</carteira_habilitacao_data_habilitacao>");
			xmlMotorista.append(     "</motorista>");
			return xmlMotorista.toString();
		}
		return null;
	}
	
	/**
	 * Monta o XML do automóvel.
	 * 
	 * @param DynamicVO composicaoVO
	 * @return String
	 * @throws Exception
	 */
	public String montaXmlVeiculo(DynamicVO composicaoVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		StringBuilder xmlVeiculo = new StringBuilder();
		// The main vehicle is the composition's CODVEICULO. Its owner's CGC_CPF fills
		// contratado_cnpj_cpf, and the same owner check as in montaXmlMotorista applies.
		BigDecimal codVeiculo = composicaoVO.asBigDecimal("CODVEICULO");
		DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] {codVeiculo});
		if(veiculoVO.asInt("CODPARCPROPANTT") == 0) {
			throw new Exception("Proprietário do veículo deve ser informado no veículo " + veiculoVO.asString("PLACA"));
		}
		DynamicVO parceiroProprietarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {veiculoVO.asBigDecimal("CODPARCPROPANTT")});
		BigDecimal numEixos = BigDecimal.ZERO;
		// semi_reboque is "0" only when CAVALO is "S". Any other value, null included, sends "1".
		String semiReboque = "0";
		if(!"S".equals(veiculoVO.asString("CAVALO"))) {
			semiReboque = "1";
		}
		// The axle count here is the main vehicle's own wheel-type NUMEIXO, or zero without a
		// wheel type. Trailer axles are resolved separately in integrarDadosCadastroNacionalANTT.
		if(veiculoVO.asString("CODTIPRD") != null) {
			DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", new Object[] {veiculoVO.asString("CODTIPRD")});
			numEixos = tipoRodadoVO.asBigDecimalOrZero("NUMEIXO");
		}
		xmlVeiculo.append(     "<veiculo>");
		xmlVeiculo.append(     "              <contratado_cnpj_cpf>").append(parceiroProprietarioVO.asString("CGC_CPF")).append("</contratado_cnpj_cpf>");
		xmlVeiculo.append(     "              <placa>").append(StringUtils.getNullAsEmpty(veiculoVO.asString("PLACA"))).append("</placa>");
		xmlVeiculo.append(     "              <rntrc_veiculo>").append(StringUtils.getNullAsEmpty(veiculoVO.asString("ANTT"))).append("</rntrc_veiculo>");
		// Brand and model are descriptions looked up by code. City and state come from the
		// vehicle's CODCID.
		xmlVeiculo.append(     "              <marca>").append(getMarcaVei(veiculoVO.asBigDecimal("CODMARCAVEI"))).append("</marca>");
		xmlVeiculo.append(     "              <modelo>").append(getModeloVei(veiculoVO.asBigDecimal("CODMODELOVEI"))).append("</modelo>");
		xmlVeiculo.append(     "              <numero_eixos>").append(numEixos).append("</numero_eixos>");
		xmlVeiculo.append(     "              <ano>").append(veiculoVO.asBigDecimal("ANOFABRIC")).append("</ano>");
		xmlVeiculo.append(     "              <cor>").append(StringUtils.getNullAsEmpty(veiculoVO.asString("COR"))).append("</cor>");
		xmlVeiculo.append(     "              <numero_chassis>").append(StringUtils.getNullAsEmpty(veiculoVO.asString("CHASSIS"))).append("</numero_chassis>");
		xmlVeiculo.append(     "              <renavam>").append(StringUtils.getNullAsEmpty(veiculoVO.asString("RENAVAM"))).append("</renavam>");
		xmlVeiculo.append(     "              <cidade>").append(getNomeCidade(veiculoVO.asBigDecimal("CODCID"))).append("</cidade>");
		xmlVeiculo.append(     "              <estado>").append(getNomeUF(veiculoVO.asBigDecimal("CODCID"))).append("</estado>");
		// The tracker fields are fixed at "0", and weight and volume are sent empty.
		xmlVeiculo.append(     "              <rastreador>").append("0").append("</rastreador>");
		xmlVeiculo.append(     "              <rastreador_codigo>").append("0").append("</rastreador_codigo>");
		xmlVeiculo.append(     "              <semi_reboque>").append(semiReboque).append("</semi_reboque>");
		xmlVeiculo.append(     "              <peso>").append("</peso>"); 
		xmlVeiculo.append(     "              <volume>").append("</volume>");
		xmlVeiculo.append(     "</veiculo>");
		return xmlVeiculo.toString();
	}

	/**
	 * Monta o XML da carreta.
	 * 
	 * @param DynamicVO composicaoVO
	 * @param BigDecimal codCarreta
	 * @param BigDecimal numEixos
	 * @return String
	 * @throws Exception
	 */
	public String montaXmlCarreta(DynamicVO composicaoVO, BigDecimal codCarreta, BigDecimal numEixos) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		StringBuilder xmlCarreta = new StringBuilder();
		// The trailer is loaded by the code the caller chose. Its axle count arrives already
		// resolved, and getValueOrZero turns a null count into zero.
		DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] {codCarreta});
		// Same owner rule as the main vehicle: a trailer whose CODPARCPROPANTT reads as 0 aborts
		// the registration with its plate in the message.
		if(veiculoVO.asInt("CODPARCPROPANTT") == 0) {
			throw new Exception("Proprieário do veículo deve ser informado no veículo " + veiculoVO.asString("PLACA"));
		}
		
		DynamicVO parceiroProprietarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {veiculoVO.asBigDecimal("CODPARCPROPANTT")});
		
		//Composição do XML da carreta.
		xmlCarreta.append(     "<carreta>");
		// The trailer block has no brand, model, tracker or semi-trailer tags, unlike the vehicle
		// block.
		xmlCarreta.append(     "              <contratado_cnpj_cpf>").append(parceiroProprietarioVO.asString("CGC_CPF")).append("</contratado_cnpj_cpf>");
		xmlCarreta.append(     "              <placa>").append(StringUtils.getNullAsEmpty(veiculoVO.asString("PLACA"))).append("</placa>");
		xmlCarreta.append(     "              <rntrc_codigo>").append(StringUtils.getNullAsEmpty(veiculoVO.asString("ANTT"))).append("</rntrc_codigo>");
		xmlCarreta.append(     "              <numero_eixos>").append(BigDecimalUtil.getValueOrZero(numEixos)).append("</numero_eixos>");
		xmlCarreta.append(     "              <ano>").append(veiculoVO.asBigDecimal("ANOFABRIC")).append("</ano>");
		xmlCarreta.append(     "              <cor>").append(StringUtils.getNullAsEmpty(veiculoVO.asString("COR"))).append("</cor>");
		xmlCarreta.append(     "              <numero_chassis>").append(StringUtils.getNullAsEmpty(veiculoVO.asString("CHASSIS"))).append("</numero_chassis>");
		xmlCarreta.append(     "              <renavam>").append(StringUtils.getNullAsEmpty(veiculoVO.asString("RENAVAM"))).append("</renavam>");
		xmlCarreta.append(     "              <cidade>").append(getNomeCidade(veiculoVO.asBigDecimal("CODCID"))).append("</cidade>");
		xmlCarreta.append(     "              <estado>").append(getNomeUF(veiculoVO.asBigDecimal("CODCID"))).append("</estado>");
		xmlCarreta.append(     "</carreta>");
		return xmlCarreta.toString();
	}

	/**
	 * Devolve um nome do endereço completo para ser incluído no bloco XML.
	 * 
	 * @param DynamicVO parceiroVO
	 * @throws Exception 
	 * @return String
	 */
	private static String getEndereco(DynamicVO parceiroVO) throws Exception{
		// Builds "TIPO NOMEEND, NUMEND" and drops the type, or the ", number" part, when they are
		// empty. Example: TIPO "RUA", NOMEEND "DAS FLORES" and NUMEND "10" give "RUA DAS FLORES,
		// 10". A partner without CODEND gives null.
		BigDecimal codEnd = parceiroVO.asBigDecimal("CODEND");
		String numeroEnd = parceiroVO.asString("NUMEND"); 
		if(codEnd != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO endereco = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Endereco", codEnd);
			StringBuilder nomeEnd = new StringBuilder();
			if(StringUtils.isNotEmpty(endereco.asString("TIPO"))){
				nomeEnd.append(endereco.asString("TIPO")).append(" ");
			}
			nomeEnd.append(endereco.asString("NOMEEND"));
			if(StringUtils.isNotEmpty(numeroEnd)){
				nomeEnd.append(", ").append(numeroEnd);
			}
			return nomeEnd.toString();
		}
		return null;
	}
	
	/**
	 * Devolve o nome do bairro. 
	 * 
	 * @param DynamicVO parceiroVO
	 * @throws Exception 
	 * @return String
	 */
	private static String getBairro(DynamicVO parceiroVO) throws Exception{
		// A partner without CODBAI gives null. Otherwise the district's NOMEBAI is returned,
		// passed through getNullAsEmpty.
		BigDecimal codBai = parceiroVO.asBigDecimal("CODBAI");
		if(codBai != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO bairro = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Bairro", codBai);
			String nomeBai = StringUtils.getNullAsEmpty(bairro.asString("NOMEBAI"));
			// A name containing the "<DEFINIR>" placeholder is replaced by at most the first 19
			// characters of DESCRICAOCORREIO. A 25-character description is cut to 19, a shorter
			// one is used whole, and a missing one becomes an empty name.
			if(nomeBai.contains("<DEFINIR>")) { //Caso seja o valor padrão do sistema
				String descricaoCorreio = StringUtils.getNullAsEmpty(bairro.asString("DESCRICAOCORREIO"));
				nomeBai = descricaoCorreio.substring(0, Math.min(descricaoCorreio.length(), 19));
			}
			return StringUtils.getNullAsEmpty(nomeBai);
		}
		return null;
	}
	
	/**
	 * Devolve o nome da cidade. 
	 * 
	 * @param BigDecimal codCid
	 * @throws Exception 
	 * @return String
	 */
	private static String getNomeCidade(BigDecimal codCid) throws Exception {
		// A null city code gives null. A city without NOMECID gives its getNullAsEmpty value.
		if(codCid != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cidade = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
			return StringUtils.getNullAsEmpty(cidade.asString("NOMECID"));
		}
		return null;
	}

	/**
	 * Devolve a UF pelo código da cidade. 
	 * 
	 * @param BigDecimal codCid
	 * @throws Exception 
	 * @return String
	 */
	public static String getNomeUF(BigDecimal codCid) throws Exception {
		if(codCid != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cidade = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
			// The UF is read through the city's UnidadeFederativa reference and trimmed. A null
			// city code gives null, which the motorista builder turns into an empty tag.
			return StringUtils.trim(StringUtils.getNullAsEmpty(cidade.asString("UnidadeFederativa.UF")));
		}
		return null;
	}
	
	/**
	 * Devolve um Contato para o preenchimento no campo "contato".
	 * 
	 * @param DynamicVO parceiroVO
	 * @throws Exception 
	 * @return String
	 */
	private static String getContato(DynamicVO parceiroVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Contacts are searched by the partner's CODPARC and ordered by CODCONTATO, so the contact
		// with the lowest code is the one used.
		FinderWrapper finderWrapper = new FinderWrapper("Contato", "this.CODPARC = ?", new Object[] {parceiroVO.asBigDecimal("CODPARC")});
		finderWrapper.setOrderBy("this.CODCONTATO");
		Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
		String nomeContato = null; 
		// A partner without contacts uses its own NOMEPARC as the contact name.
		if(dynamicVOs.size() == 0) {
			nomeContato = parceiroVO.asString("NOMEPARC");
		} else {
			DynamicVO contatoVO = (DynamicVO) dynamicVOs.iterator().next();
			nomeContato = contatoVO.asString("NOMECONTATO");
		}
		return StringUtils.getNullAsEmpty(nomeContato);
	}
	
	/**
	 * Devolve o nome da marca do carro. 
	 * 
	 * @param BigDecimal codMarcaVei
	 * @throws Exception 
	 * @return String
	 */
	private static Object getMarcaVei(BigDecimal codMarcaVei) throws Exception {
		// Returns null without a brand code. Otherwise it returns the DESCRICAO of TmsMarcaVeiculo
		// through getNullAsEmpty, which the builder appends directly.
		if(codMarcaVei != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO marca = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("TmsMarcaVeiculo", codMarcaVei);
			String marcaVeiculo = marca.asString("DESCRICAO");
			return StringUtils.getNullAsEmpty(marcaVeiculo);
		}
		return null;
	}

	/**
	 * Devolve o nome do modelo de carro. 
	 * 
	 * @param BigDecimal codModeloVei
	 * @throws Exception 
	 * @return String
	 */
	private static Object getModeloVei(BigDecimal codModeloVei) throws Exception {
		// Same lookup as getMarcaVei, but against TmsModeloVeiculo.
		if(codModeloVei != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO modelo = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("TmsModeloVeiculo", codModeloVei);
			String modeloVeiculo = modelo.asString("DESCRICAO");
			return StringUtils.getNullAsEmpty(modeloVeiculo);
		}
		return null;
	}
	
	/**
	 * Devolve o código IBGE sem os dois primeiros dígitos. 
	 * 
	 * @param BigDecimal codCid
	 * @throws Exception 
	 * @return BigDecimal
	 */
	public static BigDecimal getCodIBGE(BigDecimal codCid) throws Exception{
		if(codCid != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cidade = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
			// CODMUNFIS is read as an int. Zero is treated as having no code, and the method falls
			// through to return null.
			int IBGE = cidade.asInt("CODMUNFIS");
			if(IBGE != 0) {
				// Drops the first two digits of the decimal text. 1234567 gives "34567" and then
				// 34567. Leading zeros left after the cut vanish in the BigDecimal, so 1200345
				// gives 345.
				String strIBGE = String.valueOf(IBGE).substring(2);
				return new BigDecimal(strIBGE);
			}
		}
		return null;
	}

	/**
	 * Método que faz a baixa dos financeiros de acordo com a exportação da Contabil do Repom. 
	 * 
	 * @param DynamicVO configVO
	 * @param Timestamp dataMovimento
	 * @throws Exception 
	 */
	public void emiteContabil(DynamicVO configVO, Timestamp dataMovimento) throws Exception {
		// Requests the accounting export for one movement date. A successful reply carries
		// fixed-width text lines, and each line can trigger a settlement.
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append(  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomWS/IntegracaoArquivos\">");
	    xmlBody.append(  "    <soapenv:Header/>");
	    xmlBody.append(  "    <soapenv:Body>");
	    xmlBody.append(  "	<int:EmiteContabil>");
	    xmlBody.append(  "		<int:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</int:strCliente>");
	    xmlBody.append(  "		<int:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</int:strAssinaturaDigital>");
	    // A clone of the shared formatter is used so that concurrent calls do not share its state.
	    xmlBody.append(  "		<int:strDataMovimento>").append(((SimpleDateFormat) dtFormatddMMyyyy.clone()).format(dataMovimento)).append("</int:strDataMovimento>");
	    xmlBody.append(  "		<int:strXmlOut/>");
	    xmlBody.append(  "		<int:strXmlErr/>");
	    xmlBody.append(  "	</int:EmiteContabil>");
	    xmlBody.append(  "    </soapenv:Body>");
	    xmlBody.append(  "</soapenv:Envelope>");
	    if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
	    	System.out.println("Envio EmiteContabil: " + ocultarAssinatura(xmlBody.toString(), configVO));
	    }
	    // Both export methods post to the reconciliation address, again chosen by AMBIENTEREP.
	    String retorno = SoapHelper.sendSoapRequest("P".equals(configVO.asString("AMBIENTEREP")) ? URL_REPOM_CONCILIACAO_PRODUCAO : URL_REPOM_CONCILIACAO_HOMOLOGACAO,
	    		"http://www.repom.com.br/RepomWS/IntegracaoArquivos/EmiteContabil", xmlBody.toString());
	    if(retorno != null) { //Caso o Repom retorne algo.
		    if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
		    	System.out.println("Retorno EmiteContabil: " + retorno);
		    }
	    	Document response = XMLUtils.buildDocumentFromString(retorno);
	    	Element rootResponse = response.getRootElement();
	    	String resultado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//EmiteContabilResponse//EmiteContabilResult");
	    	// On success, a missing strXmlOut node is an error. An empty contabil text means there
	    	// is nothing to settle, and the method returns normally.
	    	if("true".equals(resultado)) {
	    		Element rootSaida = XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//EmiteContabilResponse//strXmlOut");
	    		if(rootSaida == null) {
	    			throw new Exception("Não foi retornado elemento de saída.");
	    		}
	    		// The whole export is a single text node, split on "\n". Blank lines are skipped.
	    		String strContabil = XMLUtils.SimpleXPath.getNodeText(rootSaida, "//contabil");
	    		if(StringUtils.isNotEmpty(strContabil)) {
	    			String[] linhas = strContabil.split("\n");
	    			// vlrSest carries a SEST value forward to the next SENAT line of the same
	    			// reply, because both are settled against one charge item.
	    			BigDecimal vlrSest = BigDecimal.ZERO;
	    			for(String linha : linhas) {
	    				if(StringUtils.isNotEmpty(linha)) {
	    					//Linha em posições fixas; os campos não usados são lidos apenas para validar a conversão.
				    		copyAsBigDecimal(linha, 4, 9, 0);
				    		// contratoCliente (positions 13 to 30) finds the payment record. The
				    		// name (54 to 78), the value (80 to 91, scale 2) and the date (92 to
				    		// 105) drive the settlement. A field that fails to parse throws and
				    		// ends the loop, while lines already settled stay settled.
				    		String contratoCliente = copy(linha, 13, 18); 
				    		copyAsBigDecimal(linha, 31, 10, 0);
				    		copyAsBigDecimal(linha, 41, 3, 0);
				    		copy(linha, 44, 10);
				    		String strNomeTransacao = copy(linha, 54, 25);
				    		copyAsBigDecimal(linha, 79, 1, 0);
				    		BigDecimal valorTransacao = copyAsBigDecimal(linha, 80, 12, 2);
				    		// Fourteen characters are read, but buildStrDate uses only the first
				    		// eight, as ddMMyyyy. The rest is ignored.
				    		Timestamp dataTransacao = copyAsDate(linha, 92, 14);
				    		copy(linha, 106, 14);
				    		copy(linha, 120, 100);
				    		copyAsBigDecimal(linha, 220, 12, 2);
				    		//Baixar
				    		if(TIPO_SEST.equals(strNomeTransacao)) {
				    			vlrSest = valorTransacao;
				    		} else {
				    			if(TIPO_SENAT.equals(strNomeTransacao)) {
				    				valorTransacao = valorTransacao.add(vlrSest);
				    				vlrSest = BigDecimal.ZERO;
								}
				    			// Lines that are neither SEST nor SENAT go on with their own
				    			// value. baixarEmitenteContabil returns without action for names
				    			// that are not one of the four taxes.
				    			baixarEmitenteContabil(configVO, contratoCliente, strNomeTransacao, dataTransacao, valorTransacao);
				    		}
	    				}
	    			}
	    		}
	    	} else {
	    		// On failure, errors are read first from //erros//erro in the envelope. If there
	    		// are none, the strXmlErr text is parsed as a separate XML document and its erro
	    		// nodes are used.
	    		StringBuffer mensagem = new StringBuffer();
	    		Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
	    		if(erros.isEmpty()) {
	    			String strXmlErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//EmiteContabilResponse//strXmlErr");
	    			if(StringUtils.isNotEmpty(strXmlErro)) {
	    				Document errosDoc = XMLUtils.buildDocumentFromString(strXmlErro);
	    				Element rootErros = errosDoc.getRootElement();
	    				erros = XMLUtils.SimpleXPath.selectNodes(rootErros, "//erro");
	    			}
	    		}
		    	for(Element erro : erros) {
		    		String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "erro_codigo");
		    		String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "erro_descricao");
		    		mensagem.append(codigo).append("-").append(descricao).append("\n");
		    	}
		    	// Throws with all "code-description" lines. A failed result with no error entries
		    	// ends the method without an exception.
		    	if(StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
		    		throw new Exception(mensagem.toString());
		    	}
	    	}
	    } else {
	    	throw new Exception("Não foi gerado retorno.");
	    }
	}
	

	/**
	 * Método que faz a baixa dos financeiros de acordo com a exportação do Financeiro do Repom. 
	 * 
	 * @param DynamicVO configVO
	 * @param Timestamp dataMovimento
	 * @throws Exception 
	 */
	public void emiteFinanceiro(DynamicVO configVO, Timestamp dataMovimento) throws Exception {
		// Same flow as emiteContabil, but this envelope uses the tag names Cliente, strAssinatura
		// and DataMovimento for the same values.
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append(  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomWS/IntegracaoArquivos\">");
	    xmlBody.append(  "    <soapenv:Header/>");
	    xmlBody.append(  "    <soapenv:Body>");
	    xmlBody.append(  "	<int:EmiteFinanceiro>");
	    xmlBody.append(  "		<int:Cliente>").append(configVO.asString("CODCLIENTEREP")).append("</int:Cliente>");
	    xmlBody.append(  "		<int:strAssinatura>").append(configVO.asString("ASSINATURAREP")).append("</int:strAssinatura>");
	    xmlBody.append(  "		<int:DataMovimento>").append(((SimpleDateFormat) dtFormatddMMyyyy.clone()).format(dataMovimento)).append("</int:DataMovimento>");
	    xmlBody.append(  "		<int:strXmlOut/>");
	    xmlBody.append(  "		<int:strXmlErr/>");
	    xmlBody.append(  "	</int:EmiteFinanceiro>");
	    xmlBody.append(  "    </soapenv:Body>");
	    xmlBody.append(  "</soapenv:Envelope>");
	    if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
	    	System.out.println("Envio EmiteFinanceiro: " + ocultarAssinatura(xmlBody.toString(), configVO));
	    }
	    String retorno = SoapHelper.sendSoapRequest("P".equals(configVO.asString("AMBIENTEREP")) ? URL_REPOM_CONCILIACAO_PRODUCAO : URL_REPOM_CONCILIACAO_HOMOLOGACAO,
	    		"http://www.repom.com.br/RepomWS/IntegracaoArquivos/EmiteFinanceiro", xmlBody.toString());
	    if(retorno != null) { //Caso o Repom retorne algo.
		    if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
		    	System.out.println("Retorno EmiteFinanceiro: " + retorno);
		    }
	    	Document response = XMLUtils.buildDocumentFromString(retorno);
	    	Element rootResponse = response.getRootElement();
	    	String resultado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//EmiteFinanceiroResponse//EmiteFinanceiroResult");
	    	if("true".equals(resultado)) {
	    		Element rootSaida = XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//EmiteFinanceiroResponse//strXmlOut");
	    		if(rootSaida == null) {
	    			throw new Exception("Não foi retornado elemento de saída.");
	    		}
	    		// The financial export arrives as one text node in strXmlOut and is split on "\n";
	    		// blank lines are skipped.
	    		String strFinanceiro = XMLUtils.SimpleXPath.getNodeText(rootSaida, "//financeiro");
	    		if(StringUtils.isNotEmpty(strFinanceiro)) {
	    			String[] linhas = strFinanceiro.split("\n");
	    			for(String linha : linhas) {
	    				if(StringUtils.isNotEmpty(linha)) {
	    					// The first three characters identify the line type. copy treats
	    					// position 0 like 1, so this reads characters 1 to 3. Only
	    					// PGTO_ADIANTAMENTO lines are processed; all other lines are skipped.
	    					String identificador = copy(linha, 0, 3);
	    					if(PGTO_ADIANTAMENTO.equals(identificador)) {
	    						//Linha em posições fixas; os campos não usados são lidos apenas para validar a conversão.
					    		copyAsBigDecimal(linha, 4, 9, 0);
					    		String contratoCliente = copy(linha, 13, 18); 
					    		copyAsBigDecimal(linha, 31, 10, 0);
					    		// tipoTransacao is a separate field at positions 41 to 43, and it
					    		// chooses the charge type. The value comes from 45 to 56 at scale
					    		// 2. The date at 65 to 72 becomes the settlement date, while the
					    		// one at 57 to 64 is parsed only to check its format.
					    		String tipoTransacao = copy(linha, 41, 3);
					    		copy(linha, 44, 1);
					    		BigDecimal valorTransacao = copyAsBigDecimal(linha, 45, 12, 2);
					    		copyAsDate(linha, 57, 8);
					    		Timestamp dataPgtoTransacao = copyAsDate(linha, 65, 8);
					    		baixarEmitenteFinanceiro(configVO, contratoCliente, tipoTransacao, valorTransacao, dataPgtoTransacao);
	    					}
	    				}
		    		}
	    		}
	    	} else {
	    		StringBuffer mensagem = new StringBuffer();
	    		Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
	    		if(erros.isEmpty()) {
	    			String strXmlErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//EmiteFinanceiroResponse//strXmlErr");
	    			if(StringUtils.isNotEmpty(strXmlErro)) {
	    				Document errosDoc = XMLUtils.buildDocumentFromString(strXmlErro);
	    				Element rootErros = errosDoc.getRootElement();
	    				erros = XMLUtils.SimpleXPath.selectNodes(rootErros, "//erro");
	    			}
	    		}
		    	for(Element erro : erros) {
		    		String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "erro_codigo");
		    		String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "erro_descricao");
		    		mensagem.append(codigo).append("-").append(descricao).append("\n");
		    	}
		    	if(StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
		    		throw new Exception(mensagem.toString());
		    	}
	    	}
	    } else {
	    	throw new Exception("Não foi gerado retorno.");
	    }	}	

	/**
	 * Método que faz a baixa do emitente na contabial.
	 * 
	 * @param DynamicVO configVO
	 * @param String contratoCliente
	 * @param String strNomeTransacao
	 * @param Timestamp dataTransacao
	 * @param BigDecimal valorTransacao
	 * @throws Exception 
	 */
	private void baixarEmitenteContabil(DynamicVO configVO, String contratoCliente, String strNomeTransacao, Timestamp dataTransacao, BigDecimal valorTransacao) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Takes the first TmsPagamentoAfretamento whose CODIGO is the contract code and whose TIPO
		// is 'CR'. Its NUCIOT, together with the code, then locates the charter. If either search
		// comes back empty, the line is ignored.
		Collection<DynamicVO> pagamentos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsPagamentoAfretamento", "this.CODIGO = ? AND this.TIPO = 'CR'", new Object[] {contratoCliente}));
		if(pagamentos.size() > 0) {
			DynamicVO pagamentoVO = (DynamicVO) pagamentos.iterator().next();
			String nuCiot = pagamentoVO.asString("NUCIOT"); 
			Collection<DynamicVO> afretamentos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsAfretamento", 
					"this.CODPGTO = ? AND this.NUCIOT = ?", new Object[] {contratoCliente, nuCiot}));
			if(afretamentos.size() > 0) {
				// Only the first matching charter is used. Its CODEMP, ORDEMCARGA and CODAFT
				// select the charter items to settle.
				DynamicVO afretamentoVO = (DynamicVO) afretamentos.iterator().next();
				BigDecimal ordemCarga = afretamentoVO.asBigDecimal("ORDEMCARGA"); 
				BigDecimal codAft = afretamentoVO.asBigDecimal("CODAFT");
				BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");
				BigDecimal codCobranca = BigDecimal.ZERO;
				// Charge types by name: SEST and SENAT share one code, because the SENAT line
				// already carries the SEST value, while INSS and IRRF each have their own. Any
				// other name returns without settling. The checks use contains, so a longer name
				// that holds one of these words also matches.
				if(strNomeTransacao.contains(TIPO_SEST)) {
					codCobranca = BigDecimal.valueOf(6);
				} else if(strNomeTransacao.contains(TIPO_SENAT)) {
					codCobranca = BigDecimal.valueOf(6); //Cobrar com o SEST pois os dois serão baixados juntos. 
				} else if(strNomeTransacao.contains(TIPO_INSS)) {
					codCobranca = BigDecimal.valueOf(4);
				} else if(strNomeTransacao.contains(TIPO_IRRF)) {
					codCobranca = BigDecimal.valueOf(5);
				} else {
					return;
				}
				// isContabil true makes a successful settlement count in qtdContabilBaixado.
				baixarFinanceiro(dwfEntityFacade, configVO, codEmp, ordemCarga, codAft, codCobranca, dataTransacao, valorTransacao, true);
			}
		}
	}

	/**
	 * Método que faz a baixa do financeiro.
	 * 
	 * @param DynamicVO configVO
	 * @param String contratoCliente
	 * @param String tipoTransacao
	 * @param BigDecimal valorTransacao
	 * @param Timestamp dataPgtoTransacao
	 * @throws Exception 
	 */
	private void baixarEmitenteFinanceiro(DynamicVO configVO, String contratoCliente, String tipoTransacao, BigDecimal valorTransacao, Timestamp dataPgtoTransacao) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Same payment-then-charter lookup as baixarEmitenteContabil, with the same silent skip
		// when nothing is found.
		Collection<DynamicVO> pagamentos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsPagamentoAfretamento", "this.CODIGO = ? AND this.TIPO = 'CR'", new Object[] {contratoCliente}));
		if(pagamentos.size() > 0) {
			DynamicVO pagamentoVO = (DynamicVO) pagamentos.iterator().next();
			String nuCiot = pagamentoVO.asString("NUCIOT"); 
			Collection<DynamicVO> afretamentos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsAfretamento", 
					"this.CODPGTO = ? AND this.NUCIOT = ?", new Object[] {contratoCliente, nuCiot}));
			if(afretamentos.size() > 0) {
				DynamicVO afretamentoVO = (DynamicVO) afretamentos.iterator().next();
				BigDecimal ordemCarga = afretamentoVO.asBigDecimal("ORDEMCARGA"); 
				BigDecimal codAft = afretamentoVO.asBigDecimal("CODAFT");
				BigDecimal codEmp = afretamentoVO.asBigDecimal("CODEMP");
				BigDecimal codCobranca = BigDecimal.ZERO;
				// A tipoTransacao containing "001" gives charge type 2, and one containing "003"
				// gives 3; anything else is ignored. "001" is tested first, so a value containing
				// both picks 2.
				if(tipoTransacao.contains(PGTO_ADIANTAMENTO)) {
					codCobranca = BigDecimal.valueOf(2);
				} else if(tipoTransacao.contains(PGTO_SALDO_FRETE)) {
					codCobranca = BigDecimal.valueOf(3);
				} else {
					return;
				}
				// isContabil false makes the settlement count in qtdFinanceiroBaixado.
				baixarFinanceiro(dwfEntityFacade, configVO, codEmp, ordemCarga, codAft, codCobranca, dataPgtoTransacao, valorTransacao, false);
			}
		}
	}

	/**
	 * O método é responsável por fazer a baixa após carregar as informações necessárias do Financeiro. 
	 * 
	 * @param EntityFacade dwfEntityFacade
	 * @param DynamicVO configVO
	 * @param BigDecimal codEmp
	 * @param BigDecimal ordemCarga
	 * @param BigDecimal codAft
	 * @param BigDecimal codCobranca
	 * @param Timestamp dataBaixa
	 * @param BigDecimal valorTransacao
	 * @param boolean isContabil
	 * @throws Exception 
	 */
	private void baixarFinanceiro(final EntityFacade dwfEntityFacade, final DynamicVO configVO, BigDecimal codEmp, BigDecimal ordemCarga, 
			BigDecimal codAft, BigDecimal codCobranca, Timestamp dataBaixa, BigDecimal valorTransacao, boolean isContabil) throws Exception {
		// Charter items are filtered by company, load order, charter and charge type, and only
		// those that have a NUFIN are kept. Only the first match is settled, so further matching
		// items stay open.
		Collection<DynamicVO> itensAfretamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", 
				"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ? AND this.NUFIN IS NOT NULL", 
				new Object[] {codEmp, ordemCarga, codAft, codCobranca}));
		if(itensAfretamento.size() > 0) { //pois se não tem então já é provisão e não possui Financeiro.
			// The current user is placed in the session context and is also given to BaixaHelper
			// as the user recorded on the settlement.
			final AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
			BigDecimal usuarioLogado = authInfo.getUserID();
			JapeSessionContext.putProperty("usuario_logado", usuarioLogado);
			JapeSessionContext.putProperty("authInfo", authInfo);
			
			final BigDecimal nuFin = ((DynamicVO) itensAfretamento.iterator().next()).asBigDecimalOrZero("NUFIN");
			PersistentLocalEntity fin = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
			DynamicVO finVO = (DynamicVO) fin.getValueObject();
			// The configured internal account is written to the record only when the record has
			// none; an account already there is kept. This write happens before the DHBAIXA check,
			// so it also reaches records that are already settled.
			if(configVO.asBigDecimal("CODCTABCOINTBAIREPOM") != null && finVO.asBigDecimal("CODCTABCOINT") == null) {
				finVO.setProperty("CODCTABCOINT", configVO.asBigDecimal("CODCTABCOINTBAIREPOM"));
				fin.setValueObject((EntityVO) finVO);
			}
			// A record that already has DHBAIXA is left as it is and is not counted.
			if(finVO.asTimestamp("DHBAIXA") == null) {
				BigDecimal vlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
				double valorBaixa = vlrDesdob.doubleValue();
				double differenca = 0d;
				// Without a transaction date the settlement is dated now.
				if(dataBaixa == null) {
					dataBaixa = TimeUtils.getNow();
				}
				BaixaHelper baixaHelper = new BaixaHelper(nuFin, usuarioLogado); 
				DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dataBaixa, false, false);
				DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa(); 
				// The gap between the exported value and VLRDESDOB is booked as interest or as
				// discount, so that the settled total equals the exported value. Example:
				// VLRDESDOB 100.00 with a value of 103.50 adds 3.50 to interest and settles
				// 103.50; a value of 98.00 adds 2.00 to discount and settles 98.00; equal values
				// change nothing. From here on amounts are doubles.
				if(valorTransacao.compareTo(vlrDesdob) > 0) { //Ajusta o valor com juros
					differenca = BigDecimalUtil.subtractDouble(valorTransacao.doubleValue(), vlrDesdob.doubleValue());
					valorBaixa = valorBaixa + differenca;
					valoresBaixa.setVlrJuros(valoresBaixa.getVlrJuros() + differenca);
				} else if(valorTransacao.compareTo(vlrDesdob) < 0) { //Ajusta o valor com desconto
					differenca = BigDecimalUtil.subtractDouble(vlrDesdob.doubleValue(), valorTransacao.doubleValue());
					valorBaixa = valorBaixa - differenca;
					valoresBaixa.setVlrDesconto(valoresBaixa.getVlrDesconto() + differenca);
				}
				valoresBaixa.setVlrBaixa(valorBaixa);
				valoresBaixa.setVlrTotal(valorBaixa);
				// The operation type is required. The check runs after montaDadosBaixa but before
				// baixar, and the exception stops the export loop that called this method.
				if(configVO.asBigDecimal("CODTIPOPERBAIREPOM") == null) {
					throw new Exception("Para realizar a baixa dos financeiros é necessário configurar o campo 'Tipo de Operação Baixa Repom' na tela de Configurações TMS.");
				}
				dadosBaixa.getDadosAdicionais().setCodTipoOperacao(configVO.asBigDecimalOrZero("CODTIPOPERBAIREPOM"));
				// When configured, this account overrides the bank account in the settlement data.
				if(configVO.asBigDecimal("CODCTABCOINTBAIREPOM") != null) {
					dadosBaixa.getDadosBancarios().setCodConta(configVO.asBigDecimalOrZero("CODCTABCOINTBAIREPOM"));
				}
				JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);
				baixaHelper.baixar(dadosBaixa);
				//totalizador de baixa.
				if(isContabil) {
					qtdContabilBaixado++;
				} else {
					qtdFinanceiroBaixado++;
				}
			} //else o financeiro já está baixado.
		} //else já é uma provisão.
	}

	/**
	 * Método é responsável por baixar um financeiro.
	 * 
	 * @param hnd
	 * @param nuFin
	 * @param usuarioLogado
	 * @param configVO
	 * @throws Exception 
	 */
	public static void baixarFinanceiro(JapeSession.SessionHandle hnd, final BigDecimal nuFin, final BigDecimal usuarioLogado, final DynamicVO configVO) throws Exception {
		// Full settlement dated now: a null date is resolved to the current time inside, and no
		// partial value is given.
		baixarFinanceiro(hnd, nuFin,  usuarioLogado, configVO, null);
	}

	/**
	 * Método é responsável por baixar um financeiro com data da baixa específica.
	 * 
	 * @param hnd
	 * @param nuFin
	 * @param usuarioLogado
	 * @param configVO
	 * @param Timestamp dataBaixa
	 * @throws Exception 
	 */
	public static void baixarFinanceiro(JapeSession.SessionHandle hnd, final BigDecimal nuFin, final BigDecimal usuarioLogado, 
			final DynamicVO configVO, final Timestamp dataBaixa) throws Exception {
		// A null partial value selects a full settlement in the overload below.
		baixarFinanceiro(hnd, nuFin, usuarioLogado, configVO, dataBaixa, null);
	}
	
	/**
	 * Método é responsável por baixar um financeiro com data da baixa específica e valor da baixa parcial.
	 * 
	 * @param hnd
	 * @param nuFin
	 * @param usuarioLogado
	 * @param configVO
	 * @param Timestamp dataBaixa
	 * @param BigDecimal vlrBaixaParcial
	 * @throws Exception 
	 */
	public static void baixarFinanceiro(JapeSession.SessionHandle hnd, final BigDecimal nuFin, final BigDecimal usuarioLogado, 
			final DynamicVO configVO, final Timestamp dataBaixa, final BigDecimal vlrBaixaParcial) throws Exception {
		// The first transaction always runs. It sets CODTIPTIT from CODTIPTITREPOM, and
		// CODCTABCOINT and CODBCO from the ContaBancaria keyed by CODCTABCOINTBAIREPOM. When no
		// partial value was given, it also settles the record in full.
		hnd.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				try {
					Timestamp dtBaixa = TimeUtils.getNow();
					if(dataBaixa != null) {
						dtBaixa = dataBaixa;
					}
					// The session flag is raised for this block only. The finally sets it back to
					// FALSE even when the settlement throws.
					JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					DynamicVO ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] {configVO.asBigDecimal("CODCTABCOINTBAIREPOM")});
					PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
					DynamicVO finVO = (DynamicVO) persistent.getValueObject();
					finVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTITREPOM"));
					finVO.setProperty("CODCTABCOINT", ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
					finVO.setProperty("CODBCO", ctaBancariaVO.asBigDecimal("CODBCO"));
					persistent.setValueObject((EntityVO) finVO);
					if(vlrBaixaParcial == null) {
						BaixaHelper helper = new BaixaHelper(nuFin, usuarioLogado);
						DadosBaixa dadosBaixa = helper.montaDadosBaixa(dtBaixa, false, false);
						dadosBaixa.getDadosBancarios().setCodConta(ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
						DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
						dadosAdicionais.setCodTipoOperacao(configVO.asBigDecimal("CODTIPOPERBAIREPOM"));
						helper.baixar(dadosBaixa);
						// Throwing here means that a settlement waiting on limit release reaches
						// the caller as a failure, not as a success.
						if(helper.hasLiberacoesPendentes()) { //Baixa com liberação pendente não é concluída.
							throw new Exception("Não foi possível realizar a baixa do financeiro, pois foi solicitado liberação de limites.");
						}
					}
				} finally {
					JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.FALSE);
				}
			}
		});
		// A partial settlement runs in a second transaction, after the first one has stored the
		// account on the record, and reads CODCTABCOINT back from the record for that reason.
		if(vlrBaixaParcial != null) {
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					try {
						Timestamp dtBaixa = TimeUtils.getNow();
						if(dataBaixa != null) {
							dtBaixa = dataBaixa;
						}
						JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
						DynamicVO finVO = (DynamicVO) persistent.getValueObject();
						BaixaHelper helper = new BaixaHelper(finVO.asBigDecimal("NUFIN"), usuarioLogado);
						DadosBaixa dadosBaixa = helper.montaDadosBaixa(dtBaixa, false, false);
						DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
						// Settles only the partial value and leaves the rest pending. Example:
						// VLRDESDOB 500.00 with a partial of 200.00 settles 200.00 and sets the
						// pending total to 300.00. Decision code 4 is passed to the settlement
						// data unchanged.
						valoresBaixa.setVlrBaixa(vlrBaixaParcial.doubleValue());
						valoresBaixa.setVlrTotal(vlrBaixaParcial.doubleValue());
						dadosBaixa.getDadosPendencia().setVlrTotal(finVO.asBigDecimalOrZero("VLRDESDOB").subtract(vlrBaixaParcial).doubleValue());
						dadosBaixa.getDescisaoBaixa().setDescisao(4);
						dadosBaixa.getDadosBancarios().setCodConta(finVO.asBigDecimal("CODCTABCOINT"));
						dadosBaixa.getDadosAdicionais().setCodTipoOperacao(configVO.asBigDecimal("CODTIPOPERBAIREPOM"));
						helper.baixar(dadosBaixa);
						if(helper.hasLiberacoesPendentes()) { //Baixa com liberação pendente não é concluída.
							throw new Exception("Não foi possível realizar a baixa parcial do financeiro, pois foi solicitado liberação de limites.");
						}
					} finally {
						JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.FALSE);
					}
				}
			});
		}
	}
	
	/**
	 * Método é responsável por baixar o saldo CIOT.
	 * 
	 * @param hnd
	 * @param dwfEntityFacade
	 * @param afretamentoVO
	 * @param configVO
	 * @param finSaldoVO
	 * @return
	 * @throws Exception
	 */
	public static String pagarSaldoCIOT(final JapeSession.SessionHandle hnd, final EntityFacade dwfEntityFacade, 
			DynamicVO afretamentoVO, final DynamicVO configVO, final DynamicVO finSaldoVO) throws Exception {
		//Buscando a ordem de carga para pegar o código da empresa no Repom.
		DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA")});
		
		// When the charter's freight balance exceeds the record's VLRDESDOB, the difference is
		// posted to the contract as a debit before paying off. Example: a balance of 1000.00
		// against 950.00 posts 50.00. A zero or negative difference posts nothing. Both values are
		// used directly, so both must be present.
		BigDecimal diferenca  = afretamentoVO.asBigDecimal("VLRSALDOFRETE").subtract(finSaldoVO.asBigDecimal("VLRDESDOB"));
		if(diferenca.doubleValue() > 0) {
			BigDecimal codMovimento = configVO.asBigDecimal("CODITEMDESCREPOM");
			// A missing CODITEMDESCREPOM throws before any call to the service is made.
			if(codMovimento == null) {
				throw new Exception("Não foi configurado o campo 'Tipo Cobrança Desconto Quitação' na tela Configuração TMS.");
			}
			insereMovimento(configVO, afretamentoVO, codMovimento, diferenca, "Debito");
		}
		//Processo de quitação do contrato. 
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append(  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomIntegracaoWs/Integracao\">");
	    xmlBody.append(  "    <soapenv:Header/>");
	    xmlBody.append(  "    <soapenv:Body>");
	    xmlBody.append(  "		<int:QuitaContrato>");
	    xmlBody.append(  "			<int:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</int:strCliente>");
	    xmlBody.append(  "			<int:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</int:strAssinaturaDigital>");
	    xmlBody.append(  "			<int:strXmlIn>");
	    xmlBody.append(  "				<![CDATA[<processo_transporte>");
	    xmlBody.append(  "			        <cliente_codigo>").append(configVO.asString("CODCLIENTEREP")).append("</cliente_codigo>");
	    // The contract is identified by the charter's CODPGTO and IDCONTRATOPGTO. The branch code
	    // is the CODEMPREPOM of the load order's company, or "0" when absent; the load order
	    // itself was loaded by CODEMP and ORDEMCARGA at the start of the method.
	    xmlBody.append(  "			        <processo_cliente_codigo>").append(afretamentoVO.asBigDecimal("CODPGTO").toString()).append("</processo_cliente_codigo>");
	    xmlBody.append(  "				    <processo_cliente_filial_codigo_cliente/>");
	    xmlBody.append(  "			        <processo_transporte_codigo>").append(afretamentoVO.asString("IDCONTRATOPGTO")).append("</processo_transporte_codigo>");
	    xmlBody.append(  "			        <filial_codigo_cliente>").append(ordemCargaVO.asString("Empresa.CODEMPREPOM") == null ? "0" : ordemCargaVO.asString("Empresa.CODEMPREPOM")).append("</filial_codigo_cliente>");
	    xmlBody.append(  "			        <peso_entrega/>");
	    xmlBody.append(  "				    <avarias/>");
	    xmlBody.append(  "				    <ocorrencias/>");
	    xmlBody.append(  "				    <data_prevista_pagamento/>");
	    xmlBody.append(  "				    <plano_pagamento/>");
	    xmlBody.append(  "				    <quitacao_tipo/>");
	    xmlBody.append(  "				</processo_transporte>]]>");
	    xmlBody.append(  "			</int:strXmlIn>");
	    xmlBody.append(  "			<int:strXmlErr/>");
	    xmlBody.append(  "		</int:QuitaContrato>");
	    xmlBody.append(  "    </soapenv:Body>");
	    xmlBody.append(  "</soapenv:Envelope>");
	    if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
	    	System.out.println("Envio QuitaContrato: " + ocultarAssinatura(xmlBody.toString(), configVO));
	    }
	    String retorno = SoapHelper.sendSoapRequest("P".equals(configVO.asString("AMBIENTEREP")) ? URL_REPOM_INTEGRACAO_PRODUCAO : URL_REPOM_INTEGRACAO_HOMOLOGACAO,
	    		"http://www.repom.com.br/RepomIntegracaoWs/Integracao/QuitaContrato", xmlBody.toString());
	    StringBuffer mensagem = new StringBuffer();
	    if(retorno != null) { //Caso o Repom retorne algo.
		    if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
		    	System.out.println("Retorno QuitaContrato: " + retorno);
		    }
	    	Document response = XMLUtils.buildDocumentFromString(retorno);
	    	Element rootResponse = response.getRootElement();
	    	String result = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//QuitaContratoResponse//QuitaContratoResult");
	    	// The status map exists only to put a readable label into the error message.
	    	if("true".equals(result)) {
	    		String status = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//QuitaContratoResponse//strXmlOut//recibo_quitacao//processo_transporte//processo_transporte_status");
	    		Map<String, String> mapStatusRepom = new HashMap<String, String>();
	    		mapStatusRepom.put("1", "Em Trânsito");
	    		mapStatusRepom.put("2", "Bloqueado");
	    		mapStatusRepom.put("3", "Quitado");
	    		mapStatusRepom.put("4", "Autorizado");
	    		mapStatusRepom.put("5", "Transmitido");
	    		mapStatusRepom.put("6", "Pago");
	    		mapStatusRepom.put("7", "Cancelado");
	    		mapStatusRepom.put("8", "Rejeitado");
	    		mapStatusRepom.put("9", "Inconsistente");
	    		mapStatusRepom.put("10", "Pendente");
	    		mapStatusRepom.put("11", "Pagto.Pendente");
	    		mapStatusRepom.put("13", "Interrompido");
	    		mapStatusRepom.put("14", "Aguard.Quitação");
	    		mapStatusRepom.put("15", "Aguard.Liquid.");
	    		mapStatusRepom.put("17", "Prestado Contas");
	    		// Only status "6" counts as paid. Any other status throws with its label from the
	    		// map, or with the raw value when the map has no entry for it, such as 12 or 16.
	    		if("6".equals(status)) { //Pago
	    			mensagem.append("Contrato Quitado.");
	    		} else {
	    			throw new Exception("Contrato com status '" + (mapStatusRepom.containsKey(status) ? mapStatusRepom.get(status) : status) + "' não pode ser quitado.");
	    		}
	    		// The user for the settlement and for the e-mail sender comes from the service
	    		// context's authentication.
	    		BigDecimal usuarioLogado = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID();
	    		// The local settlement runs only after the service has confirmed payment. If it
	    		// fails, the payoff on the remote side stands, so the message names the company,
	    		// the load order and the NUFIN, for the record to be settled by hand.
	    		try {
	    			//Após pagar o saldo 
	    			baixarFinanceiro(hnd, finSaldoVO.asBigDecimal("NUFIN"), usuarioLogado, configVO);
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    			final String mensagemFinal = String.format("Foi feito o pagamento do saldo da Empresa %s e Ordem de carga %s no Repom, porém não foi possível realizar a " +
		    				"baixa do saldo no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s", 
		    				afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), finSaldoVO.asBigDecimal("NUFIN"), e.getMessage());
	    			//Enviar e-mail falando sobre a falha
	    			hnd.execWithTX(new JapeSession.TXBlock() {
	    				@Override
	    				public void doWithTx() throws Exception {
	    					BigDecimal codFila = null;
	    					// Recipients are users whose PODEALTERARPEF is 'S' and whose EMAIL is
	    					// not empty.
	    					Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));
	    					ArrayList<String> emails = new ArrayList<String>(); 
	    					for(PersistentLocalEntity persistent: persistentUsuarios) {
	    						DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
	    						String email = usuarioVO.asString("EMAIL");
	    						if(StringUtils.getEmptyAsNull(email) != null) {
	    							emails.add(email);
	    						}
	    					}
	    					for(int i = 0; i < emails.size(); i++) {
		    					String email = emails.get(i);
		    					if(i == 0) {
			    					DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
			    					emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
			    					// The round trip through ISO-8859-1 replaces any character
			    					// outside that charset with '?'. The text is then stored as a
			    					// char array.
			    					emailFilaVO.setProperty("MENSAGEM", new String(mensagemFinal.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
			    					emailFilaVO.setProperty("EMAIL", email.trim());
			    					emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
			    					emailFilaVO.setProperty("TIPOENVIO", "E");
			    					emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
			    					// Queue entry settings: send type "E", at most three attempts,
			    					// and initial status "Pendente".
			    					emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
			    					emailFilaVO.setProperty("STATUS", "Pendente");
			    					PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
			    					emailFilaVO = (DynamicVO) emailEntity.getValueObject();
			    					codFila = emailFilaVO.asBigDecimal("CODFILA"); 
		    					} else {
		    						DynamicVO emailCCVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
		    						emailCCVO.setProperty("CODFILA", codFila);
		    						emailCCVO.setProperty("EMAIL", email.trim()); 
		    						dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailCCVO);
		    					}
	    					}
	    				}
					});
	    			throw new Exception(mensagemFinal);
	    		}
	    	} else {
	    		// When the payoff fails, the error entries become an exception. A failed result
	    		// without entries returns an empty string.
	    		Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
		    	for(Element erro : erros) {
		    		String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "erro_codigo");
		    		String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "erro_descricao");
		    		mensagem.append(codigo).append("-").append(descricao).append("\n");
		    	}
		    	if(StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
		    		throw new Exception("Retorno Repom: " + mensagem.toString());
		    	}
	    	}
	    } else {
	    	throw new Exception("Não foi retornado resultado pelo Repom.");
	    }
		// On success the returned text is "Contrato Quitado.".
		return mensagem.toString();
	}

	/**
	 * Método é responsável por incluir um movimento no contrato do Repom.
	 * 
	 * @param configVO
	 * @param afretamentoVO
	 * @param codMovimento
	 * @param valorMovimento
	 * @param tipoOperacao
	 * @throws Exception
	 */
	private static void insereMovimento(DynamicVO configVO, DynamicVO afretamentoVO, BigDecimal codMovimento, 
			final BigDecimal valorMovimento, String tipoOperacao) throws Exception {
		// Without CODPGTO the movement is refused before any request is built.
		if(afretamentoVO.asBigDecimal("CODPGTO") == null) {
			throw new Exception("Afretamento sem número de contrato, não será possível cancelar.");
		}
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append(  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomIntegracaoWs/Integracao\">");
	    xmlBody.append(  "    <soapenv:Header/>");
	    xmlBody.append(  "    <soapenv:Body>");
	    xmlBody.append(  "		<int:IncluiMovimento>");
	    xmlBody.append(  "			<int:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</int:strCliente>");
	    xmlBody.append(  "			<int:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</int:strAssinaturaDigital>");
	    xmlBody.append(  "			<int:strXmlIn>");
	    xmlBody.append(  "				<![CDATA[<movimento>");
	    xmlBody.append(  "			        <cliente_codigo>").append(configVO.asString("CODCLIENTEREP")).append("</cliente_codigo>");
	    xmlBody.append(  "			        <processo_transporte_codigo>").append(afretamentoVO.asString("IDCONTRATOPGTO")).append("</processo_transporte_codigo>");
	    xmlBody.append(  "			        <movimento_codigo>").append(codMovimento).append("</movimento_codigo>");
	    xmlBody.append(  "			        <movimento_cliente_codigo/>");
	    // The value is rounded to two decimals by getRounded. The operation type is sent as given;
	    // pagarSaldoCIOT passes "Debito".
	    xmlBody.append(  "			        <valor>").append(BigDecimalUtil.getRounded(valorMovimento, 2).toString()).append("</valor>");
	    xmlBody.append(  "			        <tipo_operacao>").append(tipoOperacao).append("</tipo_operacao>");
	    xmlBody.append(  "				</movimento>]]>");
	    xmlBody.append(  "			</int:strXmlIn>");
	    xmlBody.append(  "			<int:strXmlErr/>");
	    xmlBody.append(  "		</int:IncluiMovimento>");
	    xmlBody.append(  "    </soapenv:Body>");
	    xmlBody.append(  "</soapenv:Envelope>");
	    if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
	    	System.out.println("Envio IncluiMovimento: " + ocultarAssinatura(xmlBody.toString(), configVO));
	    }
	    String retorno = SoapHelper.sendSoapRequest("P".equals(configVO.asString("AMBIENTEREP")) ? URL_REPOM_INTEGRACAO_PRODUCAO : URL_REPOM_INTEGRACAO_HOMOLOGACAO,
	    		"http://www.repom.com.br/RepomIntegracaoWs/Integracao/IncluiMovimento", xmlBody.toString());
	    if(retorno != null) { //Caso o Repom retorne algo.
		    if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
		    	System.out.println("Retorno IncluiMovimento: " + retorno);
		    }
	    	Document response = XMLUtils.buildDocumentFromString(retorno);
	    	Element rootResponse = response.getRootElement();
	    	String result = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//IncluiMovimentooResponse//IncluiMovimentoResult");
	    	// Any result other than "true" collects the error entries. When there are none, the
	    	// method returns without an exception.
	    	if(!"true".equals(result)) {
	    		StringBuffer mensagem = new StringBuffer();
				Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
		    	for(Element erro : erros) {
		    		String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "erro_codigo");
		    		String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "erro_descricao");
		    		mensagem.append(codigo).append("-").append(descricao).append("\n");
		    	}
		    	if(StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
		    		throw new Exception("Retorno Repom: " + mensagem.toString());
		    	}
	    	}
	    } else {
	    	throw new Exception("Não foi retornado resultado pelo Repom.");
	    }
	}

	
    /**
     * Método é responsável por buscar o pedágio através do serviço do Repom
     * 
     * @param rotaVO
     * @param nroEixos
     * @param codRotaRepom
     * @param codPercurso
     * @return
     * @throws Exception
     */
	public static BigDecimal getValorPedagio(DynamicVO rotaVO, BigDecimal nroEixos, BigDecimal codRotaRepom, BigDecimal codPercurso) throws Exception{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Reads the same configuration record (key 1) as the ANTT registration, here because this
		// static method receives no configuration from its caller.
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append(  "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomIntegracaoWs/Integracao\">");
	    xmlBody.append(  "    <soapenv:Header/>");
	    xmlBody.append(  "    <soapenv:Body>");
	    xmlBody.append(  "      <int:RoteiroValorTotalVPRs>");
	    xmlBody.append(  "			<int:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</int:strCliente>");
	    xmlBody.append(  "			<int:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</int:strAssinaturaDigital>");
	    xmlBody.append(  "			<int:strXmlIn>");
	    xmlBody.append(  "				<![CDATA[<roteiro>");
	    // Without a route record, the caller's route and path codes are sent and
	    // roteiro_cliente_codigo is empty. With a route record the codes come from its
	    // CODROTAREPOM, CODPERCURSOREPOM and CODROTA.
	    if(rotaVO == null) {
	    	xmlBody.append(  "					<roteiro_codigo>").append(codRotaRepom).append("</roteiro_codigo>");
		    xmlBody.append(  "					<percurso_codigo>").append(codPercurso).append("</percurso_codigo>");
		    xmlBody.append(  "					<roteiro_cliente_codigo />");
	    } else {
	    	xmlBody.append(  "					<roteiro_codigo>").append(rotaVO.asBigDecimal("CODROTAREPOM")).append("</roteiro_codigo>");
		    xmlBody.append(  "					<percurso_codigo>").append(rotaVO.asBigDecimal("CODPERCURSOREPOM")).append("</percurso_codigo>");
		    xmlBody.append(  "					<roteiro_cliente_codigo>").append(rotaVO.asBigDecimal("CODROTA")).append("</roteiro_cliente_codigo>");
	    }
	    // The axle count is sent as given. The suspended-axle tags are sent empty.
	    xmlBody.append(  "					<numero_eixos>").append(nroEixos).append("</numero_eixos>");
	    xmlBody.append(  "					<eixos_suspensos_ida />");
	    xmlBody.append(  "					<eixos_suspensos_volta />");
	    xmlBody.append(  "				</roteiro>]]>");
	    xmlBody.append(  "            </int:strXmlIn>");
	    xmlBody.append(  "      </int:RoteiroValorTotalVPRs>");
	    xmlBody.append(  "    </soapenv:Body>");
	    xmlBody.append(  "</soapenv:Envelope>");
	    if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
	    	System.out.println("Envio RoteiroValorTotalVPRs: " + ocultarAssinatura(xmlBody.toString(), configVO));
	    }
	    String retorno = SoapHelper.sendSoapRequest("P".equals(configVO.asString("AMBIENTEREP")) ? URL_REPOM_INTEGRACAO_PRODUCAO : URL_REPOM_INTEGRACAO_HOMOLOGACAO,
	    		"http://www.repom.com.br/RepomIntegracaoWs/Integracao/RoteiroValorTotalVPRs", xmlBody.toString());
	    if(retorno != null) { //Caso o Repom retorne algo.
		    if("S".equals(configVO.asString("IMPXMLLOGREP"))) {
		    	System.out.println("Retorno RoteiroValorTotalVPRs: " + retorno);
		    }
	    	Document response = XMLUtils.buildDocumentFromString(retorno);
	    	Element rootResponse = response.getRootElement();
	    	String result = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//RoteiroValorTotalVPRsResponse//RoteiroValorTotalVPRsResult");
	    	if("true".equals(result)) {
	    		String strPedagio = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//RoteiroValorTotalVPRsResponse//strXmlOut//valor_vpr//valor_total_vpr");
	    		// The total is parsed from valor_total_vpr. Empty or non-numeric text makes the
	    		// BigDecimal constructor throw NumberFormatException.
	    		return new BigDecimal(strPedagio);
	    	} else {
	    		StringBuffer mensagem = new StringBuffer();
				Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
		    	for(Element erro : erros) {
		    		String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "erro_codigo");
		    		String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "erro_descricao");
		    		mensagem.append(codigo).append("-").append(descricao).append("\n");
		    	}
		    	// Any result other than "true" throws, even with no error entries; the message
		    	// then holds only its prefix.
		    	throw new Exception("Retorno Repom: " + mensagem.toString());
	    	}
	    } else {
	    	throw new Exception("Não foi retornado resultado pelo Repom.");
	    }
	}
	
	/**
	 * Método faz o estorno do valor baixado.
	 * 
	 * @param hnd
	 * @param dwfEntityFacade
	 * @param finVO
	 * @throws Exception
	 */
	public static void estornar(JapeSession.SessionHandle hnd, final EntityFacade dwfEntityFacade, final JdbcWrapper jdbc, 
			DynamicVO finVO, final BigDecimal usuarioLogado) throws Exception {
		// A record without DHBAIXA was never settled, so there is nothing to reverse and the
		// method returns.
		if(finVO.asTimestamp("DHBAIXA") != null) {
			try {
				// One transaction runs the steps in order: prepare the reversal of bank entry
				// NUBCO, remove monthly taxes, reverse the records tied to that entry while
				// keeping copies, recompose when the helper reports it, unlink the renegotiation,
				// and finally adjust using the copies.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						EstornoHelper helper = new EstornoHelper(dwfEntityFacade);
						BigDecimal nuBco = finVO.asBigDecimal("NUBCO");
				        helper.preparaEstorno(nuBco, usuarioLogado);
				        FinanceiroUtils.removeImpostosMensais(nuBco);
				        Collection copyEstornos = FinanceiroUtils.estornoFinanceirosPorNubco(finVO.asBigDecimal("NURENEG"), nuBco);
				        if(helper.isRecomposicao()) {
				            helper.efetuaRecomposicao(usuarioLogado);
				        }
				        BigDecimal nuReneg = BigDecimalUtil.getValue(finVO.asBigDecimal("NURENEG"), BigDecimalUtil.ZERO_VALUE);
				        // A null NURENEG is read as zero, and then this step is skipped.
				        // Otherwise, records whose NURENEG is n or -n are counted; for NURENEG 15
				        // both 15 and -15 match.
				        if(nuReneg.intValue() != 0){
				            StringBuffer buf = new StringBuffer("SELECT COUNT(1) AS CONT FROM TGFFIN FIN ");
				            buf.append(" WHERE FIN.NURENEG IN (?, ?)");
				            PreparedStatement ps = jdbc.getPreparedStatement(buf.toString());
				            ps.setBigDecimal(1, nuReneg);
				            ps.setBigDecimal(2, nuReneg.negate());
				            ResultSet rs = ps.executeQuery();
				            // Only when exactly one such record remains is its NURENEG cleared.
				            // Any other count leaves it untouched.
				            if(rs.next() && (rs.getInt(1) == 1)){
				                FinderWrapper finderFin = new FinderWrapper("Financeiro", null, "this.NURENEG IN (?, ?)", new Object[]{
				                    nuReneg, nuReneg.negate() });
				                Iterator iteFin = dwfEntityFacade.findByDynamicFinder(finderFin).iterator();
				                while(iteFin.hasNext()){
				                    PersistentLocalEntity entity = (PersistentLocalEntity) iteFin.next();
				                    FinanceiroVO vo = (FinanceiroVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanceiroVO.class);
				                    vo.setNURENEG(null);
				                    entity.setValueObject(vo);
				                }
				            }
				        }
				        FinanceiroUtils.ajustarEstorno(nuBco, dwfEntityFacade, copyEstornos);
						
					}
				
				});
			} catch(Exception e) {
				e.printStackTrace();
				final String mensagemFinal = String.format("Foi feito o cancelamento do adiantamento da Empresa %s e Ordem de carga %s no Repom, porém não foi possível realizar " +
						"o estorno do financeiro no sistema.\nO estorno precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s", 
						finVO.asBigDecimal("CODEMP"), finVO.asBigDecimal("ORDEMCARGA"), finVO.asBigDecimal("NUFIN"), e.getMessage());
				//Enviar e-mail falando sobre a falha
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						BigDecimal codFila = null;
						Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));
						ArrayList<String> emails = new ArrayList<String>(); 
						for(PersistentLocalEntity persistent: persistentUsuarios) {
							DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
							String email = usuarioVO.asString("EMAIL");
							if(StringUtils.getEmptyAsNull(email) != null) {
								emails.add(email);
							}
						}
						for(int i = 0; i < emails.size(); i++) {
	    					String email = emails.get(i);
	    					if(i == 0) {
		    					DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
		    					emailFilaVO.setProperty("ASSUNTO", "Falha ao estornar financeiro de afretamento");
		    					emailFilaVO.setProperty("MENSAGEM", new String(mensagemFinal.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
		    					emailFilaVO.setProperty("EMAIL", email.trim());
		    					emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
		    					emailFilaVO.setProperty("TIPOENVIO", "E");
		    					emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
		    					emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
		    					emailFilaVO.setProperty("STATUS", "Pendente");
		    					PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
		    					emailFilaVO = (DynamicVO) emailEntity.getValueObject();
		    					codFila = emailFilaVO.asBigDecimal("CODFILA"); 
	    					} else {
	    						DynamicVO emailCCVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
	    						emailCCVO.setProperty("CODFILA", codFila);
	    						emailCCVO.setProperty("EMAIL", email.trim()); 
	    						dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailCCVO);
	    					}
						}
					}
				});
				throw new Exception(mensagemFinal);
			}
		}
	}
	
	
	/**
	 * Método faz a cópia de uma String e transforma em BigDecimal. 
	 * 
	 * @param val
	 * @param pos
	 * @param qtd
	 * @param scale 
	 * @return
	 * @throws Exception 
	 */
	public static BigDecimal copyAsBigDecimal(String val, int pos, int qtd, int scale) throws Exception {
		// The field is cut with copy, which is 1-based and trimmed. An empty field returns ZERO
		// without any parsing.
		val = copy(val, pos, qtd);
		BigDecimal resultNumber;
		if(StringUtils.getEmptyAsNull(val) != null) {
			try {
				resultNumber = BigDecimalUtil.valueOf(val);
				// A positive scale rounds with HALF_EVEN: a parsed 12.345 at scale 2 becomes
				// 12.34, and 12.355 becomes 12.36. A scale of zero or less returns the parsed
				// value unchanged.
				if(scale <= 0) {
					return resultNumber;
				} else {
					return resultNumber.setScale(scale, RoundingMode.HALF_EVEN); //Arredonda os decimais conforme a escala informada
				}
			} catch(Exception e) {
				throw new Exception(String.format("Erro ao converter texto em BigDecimal. Valor: (%s)", val));
			}
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Método faz a cópia de uma String e transforma em data. 
	 * 
	 * @param val
	 * @param pos
	 * @param qtd
	 * @return
	 * @throws Exception 
	 */
	public static Timestamp copyAsDate(String val, int pos, int qtd) throws Exception {
		// An empty field returns null. Text shorter than eight characters makes buildStrDate
		// throw, and that is reported as a conversion error that includes the text.
		String result = copy(val, pos, qtd);
		if(StringUtils.getEmptyAsNull(result) != null){
			try {
				// A clone of the shared formatter is used, so that parsing does not share state
				// with other calls.
				return new Timestamp(((SimpleDateFormat) dtFormatddMMyyyy.clone()).parse(buildStrDate(result)).getTime());
			} catch(Exception e) {
				throw new Exception(String.format("Erro ao converter texto em data. Valor: %s", result));
			}
		}
		return null;
	}

	/**
	 * Método faz a formatação do texto para o formato válido do Formatter. 
	 * 
	 * @param strDate
	 * @return
	 */
	private static String buildStrDate(String strDate) {
		// Inserts slashes into the first eight characters, read as DDMMYYYY, giving DD/MM/YYYY to
		// match the formatter. Characters after the eighth are dropped.
		return strDate.substring(0, 2) + "/" + strDate.substring(2, 4) + "/" + strDate.substring(4, 8);
	}

	/**
	 * Método extrai um trecho da String, com posição iniciada em 1, completando com espaços quando necessário. 
	 * 
	 * @param val
	 * @param pos
	 * @param qtd
	 * @return
	 */
	public static String copy(String val, int pos, int qtd) {
		// pos is 1-based: copy("ABCDEF", 2, 3) gives "BCD". A pos of 0 is treated as 1, so copy(x,
		// 0, 3) and copy(x, 1, 3) read the same characters.
		if (pos > 0){
			pos --;
		}
		// Null input is treated as an empty line, and the result is then empty.
		if(val == null){
			val = "";
		}
		// A line shorter than the field's end is padded with padr so that the substring stays in
		// range. A field that lies wholly past the end of the line comes back empty after the
		// trim.
		if((pos + qtd) > val.length()){
			val = StringUtils.padr(val, pos + qtd);
		}
		// The trim strips leading and trailing blanks, so fixed-width fields come back without
		// filler spaces.
		return val.substring(pos, pos + qtd).trim();
	}
	
	/**
	 * Accounting-export settlements made by this instance since it was created.
	 */
	public int getQtdContabilBaixado() {
		return qtdContabilBaixado;
	}
	
	/**
	 * Financial-export settlements made by this instance since it was created.
	 */
	public int getQtdFinanceiroBaixado() {
		return qtdFinanceiroBaixado; 
	}
}

/*
 * Issues, confirms and cancels freight-payment trips and links payment cards through a SOAP web
 * service, building each request envelope by hand from charter, load-order, partner, vehicle and
 * company records read through the entity facade. gerarViagem validates a charter record, gets the
 * day's password once and then calls, in order, the carrier lookup and registration, the driver
 * lookup and registration, the card check, the carrier validation and carregarViagem, which
 * creates the local payment and, on success, stores the returned CIOT with status "CE" on the
 * charter. confirmarCarregamento accepts only charters in that "CE" state, confirms remotely,
 * moves them to "CF" and settles the advance financial entries. No instance state is kept: each
 * public method reloads configuration row 1, and getSenha keeps the day's password in a
 * system-parameter row so other calls on the same day can reuse it.
 */
package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.jdom.Document;
import org.jdom.Element;

public class SigaFacilHelper {
	
	/**
	 * Each request sends to URL_PRODUCAO only when the configuration field AMBIENTESF equals "P";
	 * any other value, null included, sends to URL_HOMOLOGACAO.
	 */
	public static final String URL_PRODUCAO = "https://wsfrete.unik.com.br/WSFrete_Unik/WSFreteUnik";
	public static final String URL_HOMOLOGACAO = "https://wsfrete.pp.unik.com.br/WSFrete_Unik/WSFreteUnik";
	
	/**
	 * Key (CHAVE) of the ParametroSistema row where getSenha keeps the current password as XML
	 * text with dataSenha and senha attributes.
	 */
	private static final String PARAM_CONFIG = "HNZCONFSIGFAC";
	
	/**
	 * Matched against TIPOFAVORECIDOADIANT and TIPOFAVORECIDOSALDO: "1" selects the ANTT owner
	 * partner (CODPARCPROPANTT) and "3" the driver partner (CODPARCMOTORISTA); any other value
	 * matches neither branch.
	 */
	private static final String TIPO_FAVORECIDO_CONTRATADO = "1";
	private static final String TIPO_FAVORECIDO_MOTORISTA = "3";
	
	/**
	 * Compared with FORMAPGTOADIANT in carregarViagem; only this value makes the bank, agency and
	 * account fields required and adds them to the envelope.
	 */
	private static final String DEPOSITO = "D";
	
	/**
	 * Escapes only &, < and > because the values go into element text, not attributes, so quotes
	 * can stay. The ampersand is replaced first so the entities added by the later replacements
	 * are not escaped again: "a<b&c" becomes "a&lt;b&amp;c". Null comes back as null, which
	 * StringBuilder.append writes as the text "null".
	 */
	private static String escapeXml(String texto) {
		if (texto == null) return null;
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	
	
	/**
	 * Public entry that issues a trip for a charter record. The checks below run before getSenha,
	 * so a record that fails them causes no remote request. After that the order matters: one
	 * password is fetched and reused, carrier and driver are registered remotely if they are
	 * missing, card and carrier are checked, and only then does carregarViagem create the local
	 * payment and send the trip. Each failure reaches the caller as an exception whose Portuguese
	 * message is meant for the user.
	 */
	public void gerarViagem(DynamicVO afretamentoVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		//Busca configurações tms
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		
		//Busca dados do afretamento
		DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA") });
		// The vehicle, ANTT owner and driver are loaded before the status checks because the
		// checks below need the vehicle's PROPRIO flag and the later remote steps need both
		// partners.
		DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
		DynamicVO proprietarioAnttVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
		DynamicVO parcMotoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { ordemCargaVO.asBigDecimal("CODPARCMOTORISTA") });
		
		if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
			throw new Exception("O afretamento deve estar confirmado.");
		}
		
		// carregarViagem writes CODPGTO only after a successful trip, so a value above zero means
		// the trip was already issued and blocks a second one for the same charter.
		if (afretamentoVO.asInt("CODPGTO") > 0) {
			throw new Exception("Contrato já emitido para este afretamento.");
		}
		
		if ("S".equals(veiculoVO.asString("PROPRIO"))) {
			throw new Exception("Não é permitido usar esta forma de pagamento para veículos próprios.");
		}
		
		String tipoTransportador = ordemCargaVO.asString("TIPOTRANSPORTADOR");
		// Only the transporter types "CTC" and "ETCTAC" are blocked by an existing NUMCARTAFRETE;
		// any other type, "TAC" included, skips this check.
		if (("CTC".equals(tipoTransportador) || "ETCTAC".equals(tipoTransportador)) && afretamentoVO.asBigDecimal("NUMCARTAFRETE") != null) {
			throw new Exception("Não será possível emitir CIOT, pois já foi gerado a Carta Frete.");
		}
		
		// The advance must be strictly positive: zero or a negative value stops issuance.
		// carregarViagem later sends it rounded to two decimals as valorAdiantamento.
		if (afretamentoVO.asDouble("VLRADIANT") <= 0) {
			throw new Exception("Não foi preenchido o adiantamento, não será possível gerar a viagem.");
		}
		
		// The card number is required because consultarCartao and carregarViagem both send it, as
		// nrCartao and as one of the two card tags.
		if (StringUtils.isEmpty(afretamentoVO.asString("NROCARTAOADIANT"))) {
			throw new Exception("Não foi informado o nro do cartão para pagar o adiantamento.");
		}
		
		// The beneficiary type decides whose document consultarCartao sends and which card tag and
		// percentage split carregarViagem uses.
		if (StringUtils.isEmpty(afretamentoVO.asString("TIPOFAVORECIDOADIANT"))) {
			throw new Exception("Não foi configurado o Tipo Favorecido para pagar o adiantamento.");
		}
		
		// The password is resolved once and passed to every following call, so all requests of one
		// issuance use the same value.
		String senhaDia = getSenha(configVO);
		// getTransportador returns false for every response other than "00" and does not throw;
		// incluirTransportador then registers the owner and throws if the service rejects it.
		boolean possuiTransportador = getTransportador(configVO, senhaDia, proprietarioAnttVO);
		if (!possuiTransportador) {
			incluirTransportador(configVO, senhaDia, proprietarioAnttVO);
		}
		
		// validarMotorista treats "00" and "40" as an existing driver; any other code leads to
		// incluirMotorista, which throws unless the service answers "00" or "32".
		boolean possuiMotorista = validarMotorista(configVO, senhaDia, parcMotoristaVO);
		if (!possuiMotorista) {
			incluirMotorista(configVO, senhaDia, parcMotoristaVO);
		}
		
		// Both calls throw when the service rejects the request, so their boolean results are not
		// needed here: reaching carregarViagem means the card and the carrier combination were
		// accepted.
		consultarCartao(configVO, senhaDia, afretamentoVO);
		validarTransportador(configVO, senhaDia, afretamentoVO);
		carregarViagem(configVO, senhaDia, afretamentoVO);
	}
	
	/**
	 * Reloads the order, ANTT owner, company, vehicle and driver from the charter's keys and asks
	 * the service to validate the carrier, plate, driver and card together. The interested party
	 * is the order's own company (CODEMP), while carregarViagem uses the configured CODEMPSF.
	 * Returns true when codResposta is "00" or sucesso is "true"; when neither holds, the method
	 * throws with the service's message.
	 */
	private boolean validarTransportador(DynamicVO configVO, String senhaDia, DynamicVO afretamentoVO) throws Exception  {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA") });
		DynamicVO parcProprietarioVO  = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {ordemCargaVO.asBigDecimal("CODPARCPROPANTT")} );
		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] {ordemCargaVO.asBigDecimal("CODEMP") });
		DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] {ordemCargaVO.asBigDecimal("CODVEICULO")} );
		DynamicVO parcMotoristaVO  = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {ordemCargaVO.asBigDecimal("CODPARCMOTORISTA")} );
		
		// RNTRC is checked before the envelope is built because it is sent as rntrcTransportador;
		// a missing value stops the method with the partner's code and name.
		if (StringUtils.isEmpty(parcProprietarioVO.asString("RNTRC"))) {
			throw new Exception(String.format("Não foi localizado RNRTC para o parceiro %s-%s.", 
					parcProprietarioVO.asBigDecimal("CODPARC"),	parcProprietarioVO.asString("NOMEPARC")));
		}
		
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.rtkomp.com.br/\">");
		xmlBody.append("   <soapenv:Header/>");
		xmlBody.append("    <soapenv:Body>");
		xmlBody.append("        <ws:validarTransportador>");
		xmlBody.append("            <cdContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</cdContratante>");//obrigatorio
		xmlBody.append("            <dsSenha>").append(senhaDia).append("</dsSenha>");//obrigatorio
		xmlBody.append("            <beanValidar>");
		// The request sequence number is the contract code followed by the current time in
		// milliseconds, padded with '0' by StringUtils.padl, so each request carries a time-based
		// identifier. The same pattern appears in each later envelope that has an nsu field.
		xmlBody.append("                <nsuSolicitante>")
				.append(configVO.asString("CODCONTRATANTESF"))
				.append(StringUtils.padl(StringUtils.padl(TimeUtils.getNow().getTime(), 10), 11, '0'))
				.append("</nsuSolicitante>");//obrigatorio
		xmlBody.append("                <codigoFilial>").append("1").append("</codigoFilial>");//obrigatorio
		xmlBody.append("                <cpfCnpjInteressado>").append(empresaVO.asString("CGC")).append("</cpfCnpjInteressado>");//obrigatorio
		xmlBody.append("                <cpfCnpjTransportador>").append(parcProprietarioVO.asString("CGC_CPF")).append("</cpfCnpjTransportador>");//obrigatorio
		xmlBody.append("                <rntrcTransportador>").append(parcProprietarioVO.asString("RNTRC")).append("</rntrcTransportador>");//obrigatorio
		xmlBody.append("                <placa>").append(veiculoVO.asString("PLACA")).append("</placa>");//obrigatorio
		xmlBody.append("                <cpfMotorista>").append(parcMotoristaVO.asString("CGC_CPF")).append("</cpfMotorista>");//obrigatorio
		xmlBody.append("                <nrCartaoAssociacao>").append(afretamentoVO.asString("NROCARTAOADIANT")).append("</nrCartaoAssociacao>");//obrigatorio
		// idtac is "1" only when the order's TIPOTRANSPORTADOR is exactly "TAC", otherwise "0";
		// consultarCartao, carregarViagem and cadastrarCartaoSigaFacil use the same rule.
		xmlBody.append("                <idtac>").append("TAC".equals(ordemCargaVO.asString("TIPOTRANSPORTADOR")) ? "1" : "0").append("</idtac>");//obrigatorio
		xmlBody.append("            </beanValidar>");
		xmlBody.append("        </ws:validarTransportador>");
		xmlBody.append("    </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");
		
		// Logging runs only when IMPXMLLOGSF is "S". The regex blanks the password before
		// printing: (?s) lets the dot match line breaks, and the lazy .*? stops at the first
		// closing tag.
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Envio validarTransportador: " + xmlBody.toString().replaceAll("(?s)<dsSenha>.*?</dsSenha>", "<dsSenha>****</dsSenha>"));
		}
		
		// The envelope string goes to SoapHelper.sendSoapRequest, and the raw response text comes
		// back for parsing below.
		String responseSoap = SoapHelper.sendSoapRequest(("P".equals(configVO.asString("AMBIENTESF")) ? URL_PRODUCAO : URL_HOMOLOGACAO), xmlBody.toString());
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Retorno validarTransportador: " + responseSoap);
		}
		
		Document docResponse = null;
		// A response that is not valid XML is rethrown as a RuntimeException with the parse error
		// as its cause, while service-level rejections below use checked Exceptions with the
		// service's message.
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}
		
		Element rootResponse = docResponse.getRootElement();
		// The // steps search at any depth, so the lookup finds codResposta inside the SOAP body
		// wrappers without spelling out the envelope path.
		String codResposta = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//validarTransportadorResponse//return//codResposta");
		boolean sucesso = "true".equals(XMLUtils.SimpleXPath.getNodeText(rootResponse, "//validarTransportadorResponse//return//sucesso"));
		
		StringBuffer msgRetorno = new StringBuffer();
		// Both signals must fail before this counts as a rejection: a response with sucesso "true"
		// passes even when codResposta differs from "00".
		if (!"00".equals(codResposta) && !sucesso) {
			String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//validarTransportadorResponse//return//msgErro");
			msgRetorno.append("Não foi possível validar o Transportador.\n\nMensagem retornada pelo Siga Fácil: ");
			msgRetorno.append(msgErro);
			
			// For code "99" a fixed internal-error phrase is added after the service's own
			// message, separated by a comma.
			if ("99".equals(codResposta)) {
				if (msgRetorno.length() > 0) msgRetorno.append(", ");
				msgRetorno.append("Erro Interno de Processamento");
			}
			
			if (msgRetorno.length() > 0) {
				throw new Exception(msgRetorno.toString());
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Asks whether the owner's CPF/CNPJ is already registered with the service. Returns true only
	 * for codResposta "00"; any other code, including a missing element, returns false so
	 * gerarViagem or cadastrarCartaoSigaFacil goes on to register the partner with
	 * incluirTransportador.
	 */
	private boolean getTransportador(DynamicVO configVO, String senhaDia, DynamicVO parcProprietarioVO) throws Exception {
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.rtkomp.com.br/\">");
		xmlBody.append("   <soapenv:Header/>");
		xmlBody.append("    <soapenv:Body>");
		xmlBody.append("        <ws:getTransportador>");
		xmlBody.append("            <cdContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</cdContratante>");//obrigatorio
		xmlBody.append("            <dsSenha>").append(senhaDia).append("</dsSenha>");//obrigatorio
		xmlBody.append("            <cpfCnpjTransportador>").append(parcProprietarioVO.asString("CGC_CPF")).append("</cpfCnpjTransportador>");//obrigatorio
		xmlBody.append("        </ws:getTransportador>");
		xmlBody.append("    </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");
		
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Envio getTransportador: " + xmlBody.toString().replaceAll("(?s)<dsSenha>.*?</dsSenha>", "<dsSenha>****</dsSenha>"));
		}
		
		String responseSoap = SoapHelper.sendSoapRequest(("P".equals(configVO.asString("AMBIENTESF")) ? URL_PRODUCAO : URL_HOMOLOGACAO), xmlBody.toString());
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Retorno getTransportador: " + responseSoap);
		}
		
		Document docResponse = null;
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}
		
		Element rootResponse = docResponse.getRootElement();
		String codResposta = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//getTransportadorResponse//return//codResposta");
		
		StringBuffer msgRetorno = new StringBuffer();
		if ("00".equals(codResposta)) {
			return true;
		} else {
			String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//getTransportadorResponse//return//msgErro");
			msgRetorno.append("Não foi possível obter o Transportador.\n\nMensagem retornada pelo Siga Fácil: ");
			msgRetorno.append(msgErro);
			
			Collection<Element> excecoes = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//getTransportadorResponse//return//excecao");//podem ser retornadas varias exceções
			for (Element excecao : excecoes) {
				String codigo = XMLUtils.SimpleXPath.getNodeText(excecao, ".//codigo");
				String mensagem = XMLUtils.SimpleXPath.getNodeText(excecao, ".//mensagem");
				msgRetorno.append(codigo + " - " + mensagem);
			}
		}
		
		return false;
	}
	
	/**
	 * Registers a partner as a carrier with the service. It needs RNTRC and IDENTINSCESTAD and
	 * throws a named error when either is empty, before any request is sent. Optional address,
	 * contact and e-mail fields are added only when filled. Returns true for codResposta "00"; any
	 * other code throws with the message and the list of exceptions from the service.
	 */
	private boolean incluirTransportador(DynamicVO configVO, String senhaDia, DynamicVO parcProprietarioVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.rtkomp.com.br/\">");
		xmlBody.append("   <soapenv:Header/>");
		xmlBody.append("    <soapenv:Body>");
		xmlBody.append("        <ws:integrarTransportador>");
		xmlBody.append("            <cdContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</cdContratante>");//obrigatorio
		xmlBody.append("            <dsSenha>").append(senhaDia).append("</dsSenha>");//obrigatorio
		xmlBody.append("            <transportador>");
		xmlBody.append("                <nsuContratante>")
				.append(configVO.asString("CODCONTRATANTESF"))
				.append(StringUtils.padl(StringUtils.padl(TimeUtils.getNow().getTime(), 10), 11, '0'))
				.append("</nsuContratante>");//obrigatorio
		xmlBody.append("                <codigoContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</codigoContratante>");//obrigatorio
		xmlBody.append("                <codigoFilial>").append("1").append("</codigoFilial>");//obrigatorio
		// fisicajuridica is "0" only when TIPPESSOA is "F"; any other value, null included, sends
		// "1".
		xmlBody.append("                <fisicajuridica>").append("F".equals(parcProprietarioVO.asString("TIPPESSOA")) ? "0" : "1").append("</fisicajuridica>");//obrigatorio
		xmlBody.append("                <cpfCnpj>").append(parcProprietarioVO.asString("CGC_CPF")).append("</cpfCnpj>");//obrigatorio
		xmlBody.append("                <razaoSocial>").append(escapeXml(parcProprietarioVO.asString("RAZAOSOCIAL"))).append("</razaoSocial>");//obrigatorio
		
		
		// The trade name (fantasia) is sent only for TIPPESSOA "J"; for individuals the tag is
		// left out.
		if ("J".equals(parcProprietarioVO.asString("TIPPESSOA"))) {
			xmlBody.append("                <fantasia>").append(escapeXml(parcProprietarioVO.asString("NOMEPARC"))).append("</fantasia>");
		}
		
		if (StringUtils.isNotEmpty(parcProprietarioVO.asString("RNTRC"))) {
			xmlBody.append("                <rntrc>").append(parcProprietarioVO.asString("RNTRC")).append("</rntrc>");//obrigatorio, não podemos deixar em branco.
		} else {
			/**
			 * Não podemos salvar o transportador sem o Rntrc
			 */
			throw new Exception(String.format("Não foi localizado o RNTRC para o parceiro %s-%s.", 
					parcProprietarioVO.asBigDecimal("CODPARC"),	parcProprietarioVO.asString("NOMEPARC")));
		}
				
		// Everything that follows, the remote call included, is inside this branch, so a partner
		// without IDENTINSCESTAD never reaches the service and gets the identity error from the
		// else branch.
		if (StringUtils.isNotEmpty(parcProprietarioVO.asString("IDENTINSCESTAD"))) {
			xmlBody.append("                <ierg>").append(parcProprietarioVO.asString("IDENTINSCESTAD")).append("</ierg>");
			
			// The street line joins TIPO and NOMEEND with one space: "RUA" and "DAS FLORES" give
			// "RUA DAS FLORES"; with only NOMEEND the result is "DAS FLORES" without a leading
			// space; with neither, an empty endereco element is still sent.
			if (parcProprietarioVO.asInt("CODEND") > 0) {
				DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Endereco", parcProprietarioVO.asBigDecimal("CODEND"));
				
				String logradouro = "";
				if (StringUtils.isNotEmpty(enderecoVO.asString("TIPO"))) logradouro = StringUtils.getNullAsEmpty(enderecoVO.asString("TIPO"));
				if (StringUtils.isNotEmpty(enderecoVO.asString("NOMEEND"))) {
					if (StringUtils.getNullAsEmpty(logradouro).length() > 0) logradouro += " ";
					logradouro += enderecoVO.asString("NOMEEND");
				}
				xmlBody.append("                <endereco>").append(escapeXml(logradouro)).append("</endereco>");
			}
			
			if (StringUtils.isNotEmpty(parcProprietarioVO.asString("NUMEND"))) {
				// Only the digits of the house number are kept: "123-A" becomes "123", and "S/N"
				// leaves nothing, so "0" is sent instead.
				String numero = parcProprietarioVO.asString("NUMEND").replaceAll("[^\\d]", "");//remove tudo que não é digito
				if (StringUtils.isEmpty(numero)) numero = "0";
				xmlBody.append("                <numcasa>").append(numero).append("</numcasa>");
			}
			
			if (StringUtils.isNotEmpty(parcProprietarioVO.asString("COMPLEMENTO"))) {
				xmlBody.append("                <complemento>").append(escapeXml(parcProprietarioVO.asString("COMPLEMENTO"))).append("</complemento>");
			}
			
			if (StringUtils.isNotEmpty(parcProprietarioVO.asBigDecimal("CODBAI"))) {
				DynamicVO bairroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Bairro", parcProprietarioVO.asBigDecimal("CODBAI"));
				xmlBody.append("                <bairro>").append(escapeXml(bairroVO.asString("NOMEBAI"))).append("</bairro>");
			}
			
			// The city row gives the name, and its UF key leads to the state row, whose
			// abbreviation is sent as idestado.
			if (StringUtils.isNotEmpty(parcProprietarioVO.asBigDecimal("CODCID"))) {
				DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", parcProprietarioVO.asBigDecimal("CODCID"));
				DynamicVO ufVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", cidadeVO.asBigDecimal("UF"));
				xmlBody.append("                <cidade>").append(cidadeVO.asString("NOMECID")).append("</cidade>");
				xmlBody.append("                <idestado>").append(ufVO.asString("UF")).append("</idestado>");
			}
			
			if (StringUtils.isNotEmpty(parcProprietarioVO.asString("CEP"))) {
				xmlBody.append("                <cep>").append(parcProprietarioVO.asString("CEP")).append("</cep>");
			}
			
			// Phone digits only: "(11) 9999-0000" becomes "1199990000"; when nothing is left the
			// tag is left out rather than sent empty. The FAX field below goes out as celular in
			// the same way.
			if (StringUtils.isNotEmpty(parcProprietarioVO.asString("TELEFONE"))) {
				String telefone = parcProprietarioVO.asString("TELEFONE");
				telefone = telefone.replaceAll("[^\\d]", "");//remove tudo que não é digito
				if (StringUtils.isNotEmpty(telefone)) xmlBody.append("                <telefone>").append(telefone).append("</telefone>");
			}
			
			if (StringUtils.isNotEmpty(parcProprietarioVO.asString("FAX"))) {
				String telefone = parcProprietarioVO.asString("FAX");
				telefone = telefone.replaceAll("[^\\d]", "");//remove tudo que não é digito
				if (StringUtils.isNotEmpty(telefone)) xmlBody.append("                <celular>").append(telefone).append("</celular>");
			}
			
			if (StringUtils.isNotEmpty(parcProprietarioVO.asString("EMAIL"))) {
				xmlBody.append("                <email>").append(escapeXml(parcProprietarioVO.asString("EMAIL"))).append("</email>");
			}
			
			// New formatters are created on each call because SimpleDateFormat is not thread-safe;
			// data and hora both format the same instant, in the JVM's default time zone.
			SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
			SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss");
			
			Timestamp now = TimeUtils.getNow();
			xmlBody.append("                <data>").append(dfDate.format(now)).append("</data>");//obrigatorio
			xmlBody.append("                <hora>").append(dfTime.format(now)).append("</hora>");//obrigatorio
			
			xmlBody.append("            </transportador>");
			xmlBody.append("        </ws:integrarTransportador>");
			xmlBody.append("    </soapenv:Body>");
			xmlBody.append("</soapenv:Envelope>");
			
			if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
				System.out.println("Envio integrarTransportador: " + xmlBody.toString().replaceAll("(?s)<dsSenha>.*?</dsSenha>", "<dsSenha>****</dsSenha>"));
			}
			
			String responseSoap = SoapHelper.sendSoapRequest(("P".equals(configVO.asString("AMBIENTESF")) ? URL_PRODUCAO : URL_HOMOLOGACAO), xmlBody.toString());
			if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
				System.out.println("Retorno integrarTransportador: " + responseSoap);
			}
			
			Document docResponse = null;
			try {
				docResponse = XMLUtils.buildDocumentFromString(responseSoap);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
			}
			
			Element rootResponse = docResponse.getRootElement();
			String codResposta = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//integrarTransportadorResponse//return//codResposta");
			
			StringBuffer msgRetorno = new StringBuffer();
			if ("00".equals(codResposta)) {
				return true;
			} else {
				String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//integrarTransportadorResponse//return//msgErro");
				msgRetorno.append("Não foi possível incluir o Transportador.\n\nMensagem retornada pelo Siga Fácil: ");
				msgRetorno.append(msgErro);
				
				Collection<Element> excecoes = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//integrarTransportadorResponse//return//excecao");//podem ser retornadas varias exceções
				for (Element excecao : excecoes) {
					String codigo = XMLUtils.SimpleXPath.getNodeText(excecao, ".//codigo");
					String mensagem = XMLUtils.SimpleXPath.getNodeText(excecao, ".//mensagem");
					msgRetorno.append(codigo + " - " + mensagem);
				}
				
				// The prefix text is always present at this point, so a rejected registration
				// reaches the caller as an exception carrying the service's message.
				if (msgRetorno.length() > 0) {
					throw new Exception(msgRetorno.toString());
				}
				
				return false;
			}
		} else {
			throw new Exception(String.format("Não foi localizado a identidade para o Transportador '%s-%s'",
					parcProprietarioVO.asBigDecimal("CODPARC"), parcProprietarioVO.asString("NOMEPARC")));
		}
	}
	
	/**
	 * Asks whether the driver's CPF is known to the service. Codes "00" and "40" both return true;
	 * any other code returns false without throwing, and the caller then calls incluirMotorista.
	 */
	private boolean validarMotorista(DynamicVO configVO, String senhaDia, DynamicVO parcMotoristaVO) throws Exception {
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.rtkomp.com.br/\">");
		xmlBody.append("   <soapenv:Header/>");
		xmlBody.append("    <soapenv:Body>");
		xmlBody.append("        <ws:validaMotorista>");
		xmlBody.append("            <cdContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</cdContratante>");//obrigatorio
		xmlBody.append("            <dsSenha>").append(senhaDia).append("</dsSenha>");//obrigatorio
		xmlBody.append("             <cpfMotorista>").append(parcMotoristaVO.asString("CGC_CPF")).append("</cpfMotorista>");//obrigatorio
		xmlBody.append("        </ws:validaMotorista>");
		xmlBody.append("    </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");
		
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Envio validaMotorista: " + xmlBody.toString().replaceAll("(?s)<dsSenha>.*?</dsSenha>", "<dsSenha>****</dsSenha>"));
		}
		
		String responseSoap = SoapHelper.sendSoapRequest(("P".equals(configVO.asString("AMBIENTESF")) ? URL_PRODUCAO : URL_HOMOLOGACAO), xmlBody.toString());
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Retorno validaMotorista: " + responseSoap);
		}
		
		Document docResponse = null;
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}
		
		Element rootResponse = docResponse.getRootElement();
		String codResposta = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//validaMotoristaResponse//return//codResposta");
		
		StringBuffer msgRetorno = new StringBuffer();
		if ("00".equals(codResposta) || "40".equals(codResposta)) {
			return true;
		} else {
			String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//validaMotoristaResponse//return//msgErro");
			msgRetorno.append("Não foi possível validar o Motorista.\n\nMensagem retornada pelo Siga Fácil: ");
			msgRetorno.append(msgErro);
			
			Collection<Element> excecoes = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//validaMotoristaResponse//return//excecao");//podem ser retornadas varias exceções
			for (Element excecao : excecoes) {
				String codigo = XMLUtils.SimpleXPath.getNodeText(excecao, ".//codigo");
				String mensagem = XMLUtils.SimpleXPath.getNodeText(excecao, ".//mensagem");
				msgRetorno.append(codigo + " - " + mensagem);
			}
		}
		
		return false;
	}
	
	/**
	 * Checks the advance card number against the beneficiary's document: the ANTT owner for type
	 * "1", the driver for type "3". Returns true for codResposta "00"; any other code throws with
	 * the service's message and exception list.
	 */
	private boolean consultarCartao(DynamicVO configVO, String senhaDia, DynamicVO afretamentoVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA") });
		DynamicVO parcMotoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { ordemCargaVO.asBigDecimal("CODPARCMOTORISTA") });
		DynamicVO parcProprietarioVO  = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {ordemCargaVO.asBigDecimal("CODPARCPROPANTT")} );
		
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.rtkomp.com.br/\">");
		xmlBody.append("   <soapenv:Header/>");
		xmlBody.append("    <soapenv:Body>");
		xmlBody.append("        <ws:consultaCartao>");
		xmlBody.append("            <cdContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</cdContratante>");//obrigatorio
		xmlBody.append("            <dsSenha>").append(senhaDia).append("</dsSenha>");//obrigatorio
		xmlBody.append("            <consultaCartao>");
		
		// The beneficiary type chooses whose CGC_CPF is sent as nrDocPortador; gerarViagem has
		// already rejected an empty TIPOFAVORECIDOADIANT.
		DynamicVO parcVO = null;
		if (TIPO_FAVORECIDO_CONTRATADO.equals(afretamentoVO.asString("TIPOFAVORECIDOADIANT"))) {
			parcVO = parcProprietarioVO;
		} else if (TIPO_FAVORECIDO_MOTORISTA.equals(afretamentoVO.asString("TIPOFAVORECIDOADIANT"))) {
			parcVO = parcMotoristaVO;
		}
		xmlBody.append("                <nrDocPortador>").append(parcVO.asString("CGC_CPF")).append("</nrDocPortador>");//obrigatorio
		
		xmlBody.append("                <idTac>").append("TAC".equals(ordemCargaVO.asString("TIPOTRANSPORTADOR")) ? "1" : "0").append("</idTac>");//obrigatorio
		xmlBody.append("                <nrCartao>").append(afretamentoVO.asString("NROCARTAOADIANT")).append("</nrCartao>");//obrigatorio
		
		xmlBody.append("            </consultaCartao>");
		xmlBody.append("        </ws:consultaCartao>");
		xmlBody.append("    </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");
		
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Envio consultaCartao: " + xmlBody.toString().replaceAll("(?s)<dsSenha>.*?</dsSenha>", "<dsSenha>****</dsSenha>"));
		}
		
		String responseSoap = SoapHelper.sendSoapRequest(("P".equals(configVO.asString("AMBIENTESF")) ? URL_PRODUCAO : URL_HOMOLOGACAO), xmlBody.toString());
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Retorno consultaCartao: " + responseSoap);
		}
		
		Document docResponse = null;
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}
		
		Element rootResponse = docResponse.getRootElement();
		String codResposta = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//consultaCartaoResponse//return//codResposta");
		
		StringBuffer msgRetorno = new StringBuffer();
		if ("00".equals(codResposta)) {
			return true;
		} else {
			String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//consultaCartaoResponse//return//msgErro");
			msgRetorno.append("Não foi possível consultar o cartão.\n\nMensagem retornada pelo Siga Fácil: ");
			msgRetorno.append(msgErro);
			
			Collection<Element> excecoes = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//consultaCartaoResponse//return//excecao");//podem ser retornadas varias exceções
			for (Element excecao : excecoes) {
				String codigo = XMLUtils.SimpleXPath.getNodeText(excecao, ".//codigo");
				String mensagem = XMLUtils.SimpleXPath.getNodeText(excecao, ".//mensagem");
				msgRetorno.append(codigo + " - " + mensagem);
			}
			
			if (msgRetorno.length() > 0) throw new Exception(msgRetorno.toString());
		}
		
		return false;
	}
	
	/**
	 * Second stage after gerarViagem: confirms the issued trip remotely and settles the advance.
	 * It needs status "CONFIRMADO", STATUSPGTO "CE", a CODPGTO, a NUCIOT and at least one advance
	 * item with a NUFIN. For code "00" or "35" it flags the service response, writes "CF" on the
	 * charter and settles each advance financial entry. If a settlement fails, the remote
	 * confirmation and the "CF" status are already done, so users are e-mailed and an exception
	 * asks for a manual settlement.
	 */
	public boolean confirmarCarregamento(JapeSession.SessionHandle hnd, DynamicVO afretamentoVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
			throw new Exception("O afretamento deve estar confirmado.");
		}
		
		// "CF" is checked before "CE" so an already confirmed contract gets its own message
		// instead of the generic "not issued" one.
		if ("CF".equals(afretamentoVO.asString("STATUSPGTO"))) {
			throw new Exception("Contrato já efetivado. Não é possível efetivar novamente.");
		}
		
		if (!"CE".equals(afretamentoVO.asString("STATUSPGTO"))) {
			throw new Exception("Viagem ainda não emitida. Antes de confirmar a viagem é necessário emitir a Viagem pelo Siga fácil.");
		}
		
		if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
			throw new Exception("Não foi localizado o nro da viagem do Siga Fácil.");
		}
		
		if (afretamentoVO.asString("NUCIOT") == null) {
			throw new Exception("Não foi localizado o nro da CIOT do Siga Fácil no afretamento.");
		}
		
		// Selects the charter's items with the advance-freight charge type ADIANTAMENTO_FRETE; the
		// same collection is looped over again after confirmation to settle each item that has a
		// NUFIN.
		Collection<DynamicVO> itensAfretamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[] { afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.ADIANTAMENTO_FRETE }));
		
		boolean possuiFinanceiroAdiantamento = false;
		// One item with a financial entry (NUFIN) is enough; the loop stops at the first match.
		if (itensAfretamento.size() > 0) {
			for (DynamicVO itemAftVO : itensAfretamento) {
				if (itemAftVO.asBigDecimal("NUFIN") != null) {
					possuiFinanceiroAdiantamento = true;
					break;
				}
			}
		}
		
		if (!possuiFinanceiroAdiantamento) {
			throw new Exception("Não será possível realizar o pagamento pelo Siga Fácil, pois não foi localizado o financeiro de adiantamento.");
		}
		
		// The payment row holds the contract number (IDCONTRATO) that carregarViagem stored, which
		// is sent here as numeroOperacao.
		DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", new Object[] {afretamentoVO.asBigDecimal("CODPGTO") });
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		String senhaDia = getSenha(configVO);
		
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.rtkomp.com.br/\">");
		xmlBody.append("   <soapenv:Header/>");
		xmlBody.append("    <soapenv:Body>");
		xmlBody.append("        <ws:confirmarCarregamento>");
		xmlBody.append("            <cdContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</cdContratante>");//obrigatorio
		xmlBody.append("            <dsSenha>").append(senhaDia).append("</dsSenha>");//obrigatorio
		xmlBody.append("            <confirmaViagem>");
		xmlBody.append("                <nsuContratante>")
				.append(configVO.asString("CODCONTRATANTESF"))
				.append(StringUtils.padl(StringUtils.padl(TimeUtils.getNow().getTime(), 10), 11, '0'))
				.append("</nsuContratante>");//obrigatorio
		xmlBody.append("                <codigoFilialContratante>1</codigoFilialContratante>");//obrigatorio
		xmlBody.append("                <codigoContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</codigoContratante>");//obrigatorio
		xmlBody.append("                <numeroOperacao>").append(pagamentoVO.asString("IDCONTRATO")).append("</numeroOperacao>");//obrigatorio
		
		SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss");
		
		Timestamp now = TimeUtils.getNow();
		xmlBody.append("                <data>").append(dfDate.format(now)).append("</data>");//obrigatorio
		xmlBody.append("                <hora>").append(dfTime.format(now)).append("</hora>");//obrigatorio
		
		xmlBody.append("            </confirmaViagem>");
		xmlBody.append("        </ws:confirmarCarregamento>");
		xmlBody.append("    </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");
		
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Envio confirmarCarregamento: " + xmlBody.toString().replaceAll("(?s)<dsSenha>.*?</dsSenha>", "<dsSenha>****</dsSenha>"));
		}
		
		String responseSoap = SoapHelper.sendSoapRequest(("P".equals(configVO.asString("AMBIENTESF")) ? URL_PRODUCAO : URL_HOMOLOGACAO), xmlBody.toString());
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Retorno confirmarCarregamento: " + responseSoap);
		}
		
		Document docResponse = null;
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}
		
		Element rootResponse = docResponse.getRootElement();
		String codResposta = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//confirmarCarregamentoResponse//return//codResposta");
		
		StringBuffer msgRetorno = new StringBuffer();
		// The response element efetivado tells the calling screen that the remote confirmation
		// went through; it is set before the local update and the settlements.
		if ("00".equals(codResposta) || "35".equals(codResposta)) {//"OK" ou "Viagem já finalizada"
			XMLUtils.addCDATAContentElement(ServiceContext.getCurrent().getBodyElement(), "efetivado", "true");
			
			// STATUSPGTO is updated inside its own transaction block of the session handle, on the
			// stored entity reloaded by its full key (CODEMP, ORDEMCARGA, CODAFT) rather than on
			// the caller's value object.
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT") });
					DynamicVO novoAfretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
					novoAfretamentoVO.setProperty("STATUSPGTO", "CF");
					persistentAfretamento.setValueObject((EntityVO) novoAfretamentoVO);
				}
			});
			
			for (DynamicVO itemAftVO : itensAfretamento) {
				// Items without a financial entry are skipped. The logged-in user is read from the
				// current service context and used both as the settling user and as the sender of
				// any failure e-mail.
				if (itemAftVO.asInt("NUFIN") > 0) {
					final BigDecimal usuarioLogado = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID();
					
					try {
						baixarAdiantamento(hnd, itemAftVO.asBigDecimal("NUFIN"), usuarioLogado, configVO);
					} catch (Exception e) {
						e.printStackTrace();
						
						// The message names company, load order and financial number so that the
						// manual settlement can be found; it is used both as the e-mail body and
						// as the exception text.
						final String mensagem = String.format(
								"Foi efetivada a viagem da Empresa %s e Ordem de carga %s no Siga Fácil, porém não foi possível realizar a baixa no sistema."
                                + "\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s",
								afretamentoVO.asBigDecimal("CODEMP"),
								afretamentoVO.asBigDecimal("ORDEMCARGA"),
								itemAftVO.asBigDecimal("NUFIN"),
								e.getMessage());
						
						hnd.execWithTX(new JapeSession.TXBlock() {
							@Override
							public void doWithTx() throws Exception {
								// Recipients are all users with PODEALTERARPEF = 'S' who have a
								// non-empty EMAIL. The first one becomes the main MSDFilaMensagem
								// entry, and its generated CODFILA links the others as
								// MSDDestFilaMensagem rows. With no recipients nothing is queued,
								// but the exception below is still thrown.
								Collection<PersistentLocalEntity> persistentUsuarios = dwfEntityFacade.findByDynamicFinder(
										new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));
								
								ArrayList<String> emails = new ArrayList<String>();
								BigDecimal codFila = null;
								for (PersistentLocalEntity persistent : persistentUsuarios) {
									DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
									String email = usuarioVO.asString("EMAIL");
									if (StringUtils.getEmptyAsNull(email) != null) {
										emails.add(email);
									}
								}
								
								for (int i = 0; i < emails.size(); i++) {
									String email = emails.get(i);
									
									if (i == 0) {
										DynamicVO emailFilaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
										emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
										// The round trip through ISO-8859-1 bytes turns any
										// character that charset cannot hold into '?', and the
										// result is stored as a char array.
										emailFilaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
										emailFilaVO.setProperty("EMAIL", email.trim());
										emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
										emailFilaVO.setProperty("TIPOENVIO", "E");
										emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
										emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
										emailFilaVO.setProperty("STATUS", "Pendente");
										PersistentLocalEntity emailEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
										
										// The value object is re-read from the created entity
										// because CODFILA is only filled in on creation, and the
										// later recipient rows need it.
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
						
						// Throwing here leaves the loop, so entries after the first failing one
						// are not settled in this call.
						throw new Exception(mensagem);
					}
				}
			}
			
			return true;
		} else {
			String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//confirmarCarregamentoResponse//return//msgErro");
			msgRetorno.append("Não foi possível confirmar o contrato de frete.\n\nMensagem retornada pelo Siga Fácil: ");
			msgRetorno.append(msgErro);
			
			if (msgRetorno.length() > 0) {
				throw new Exception(msgRetorno.toString());
			}
		}
		
		return false;
	}

	/**
	 * Settles one financial entry in a transaction block. While the session property
	 * ignorar.validacao.financeiro.pef is TRUE, the entry's title type and bank account are
	 * replaced with the configured ones (CODTIPTITSG, and CODCTABCOINTSG with its bank), and a
	 * settlement dated now is built with the configured operation type CODTIPOPERBADIANT and
	 * executed. The finally block sets the property back to FALSE on success and failure alike, so
	 * the flag does not stay set for later work in the same session.
	 */
	private void baixarAdiantamento(JapeSession.SessionHandle hnd, final BigDecimal nuFin, final BigDecimal usuarioLogado, final DynamicVO configVO) throws Exception {
		hnd.execWithTX(new JapeSession.TXBlock() {
			@Override
			public void doWithTx() throws Exception {
				try {
					//Desliga a validação de financeiro PEF enquanto o título é alterado e baixado
					Timestamp dtBaixa = TimeUtils.getNow();
					JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					DynamicVO ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] {configVO.asBigDecimal("CODCTABCOINTSG") });
					
					PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
					DynamicVO finVO = (DynamicVO) persistent.getValueObject();
					finVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTITSG"));
					finVO.setProperty("CODCTABCOINT", ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
					finVO.setProperty("CODBCO", ctaBancariaVO.asBigDecimal("CODBCO"));
					// The changed title type and account are written to the entry before
					// BaixaHelper builds the settlement data from nuFin.
					persistent.setValueObject((EntityVO) finVO);
					
					BaixaHelper helper = new BaixaHelper(nuFin, usuarioLogado);
					DadosBaixa dadosBaixa = helper.montaDadosBaixa(dtBaixa, false, false);
					DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
					dadosAdicionais.setCodTipoOperacao(configVO.asBigDecimal("CODTIPOPERBADIANT"));
					
					helper.baixar(dadosBaixa);
				} finally {
					JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.FALSE);
				}
			}
		});
	}
	
	/**
	 * Cancels a trip remotely. CODPGTO must be set and the payment row must be of type "CS". The
	 * payment's STATUSPGTO is set to "VC" before the request is sent. The envelope sends CODPGTO
	 * as the trip number and IDCONTRATO as numeroOperacao, with fixed codes for series, cancel
	 * type and reason. Returns true for "00"; any other code throws with the service's message.
	 * The charter's own status fields are not changed here.
	 */
	public boolean cancelarCarregamento(DynamicVO afretamentoVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
			throw new Exception("Não foi possível localizar o número da viagem para o cancelamento.");
		}
		
		PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", new Object[] {afretamentoVO.asBigDecimal("CODPGTO") });
		DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
		
		if (!"CS".equals(pagamentoVO.asString("TIPO"))) {
			throw new Exception("Forma de pagamento não é do siga fácil, não será possível cancelar.");
		}
		
		pagamentoVO.setProperty("STATUSPGTO", "VC");
		persistentPagamento.setValueObject((EntityVO) pagamentoVO);
		
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		String senhaDia = getSenha(configVO);
		
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.rtkomp.com.br/\">");
		xmlBody.append("   <soapenv:Header/>");
		xmlBody.append("    <soapenv:Body>");
		xmlBody.append("        <ws:cancelamento>");
		xmlBody.append("            <cdContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</cdContratante>");//obrigatorio
		xmlBody.append("            <dsSenha>").append(senhaDia).append("</dsSenha>");//obrigatorio
		xmlBody.append("            <cancelamento>");
		xmlBody.append("                <nsuContratante>")
				.append(configVO.asString("CODCONTRATANTESF"))
				.append(StringUtils.padl(StringUtils.padl(TimeUtils.getNow().getTime(), 10), 11, '0'))
				.append("</nsuContratante>");//obrigatorio
		xmlBody.append("                <numeroEmpresa>").append(configVO.asString("CODCONTRATANTESF")).append("</numeroEmpresa>");//obrigatorio
		xmlBody.append("                <codigoFilial>1</codigoFilial>");//obrigatorio
		xmlBody.append("                <numeroSerie>0</numeroSerie>");//obrigatorio
		xmlBody.append("                <numeroViagemNumeroCTRC>").append(afretamentoVO.asBigDecimal("CODPGTO")).append("</numeroViagemNumeroCTRC>");//obrigatorio
		xmlBody.append("                <tpCancelamento>0</tpCancelamento>");//obrigatorio
		xmlBody.append("                <nsuFast0210>0</nsuFast0210>");//obrigatorio
		xmlBody.append("                <motivoCancelamento>1</motivoCancelamento>");//obrigatorio
		xmlBody.append("                <filialTransporteFilialConhecimento>00001</filialTransporteFilialConhecimento>");//obrigatorio
		xmlBody.append("                <numeroOperacao>").append(pagamentoVO.asString("IDCONTRATO")).append("</numeroOperacao>");//obrigatorio
		xmlBody.append("                <codigoContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</codigoContratante>");//obrigatorio
		
		SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss");
		
		Timestamp now = TimeUtils.getNow();
		xmlBody.append("                <data>").append(dfDate.format(now)).append("</data>");//obrigatorio
		xmlBody.append("                <hora>").append(dfTime.format(now)).append("</hora>");//obrigatorio
		
		xmlBody.append("            </cancelamento>");
		xmlBody.append("        </ws:cancelamento>");
		xmlBody.append("    </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");
		
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Envio cancelamento: " + xmlBody.toString().replaceAll("(?s)<dsSenha>.*?</dsSenha>", "<dsSenha>****</dsSenha>"));
		}
		
		String responseSoap = SoapHelper.sendSoapRequest(("P".equals(configVO.asString("AMBIENTESF")) ? URL_PRODUCAO : URL_HOMOLOGACAO), xmlBody.toString());
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Retorno cancelamento: " + responseSoap);
		}
		
		Document docResponse = null;
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}
		
		Element rootResponse = docResponse.getRootElement();
		String codResposta =  XMLUtils.SimpleXPath.getNodeText(rootResponse, "//cancelamentoResponse//return//codResposta");
		
		StringBuffer msgRetorno = new StringBuffer();
		if ("00".equals(codResposta)) {
			return true;
		} else {
			String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//cancelamentoResponse//return//msgErro");
			msgRetorno.append("Não foi possível cancelar o contrato de frete.\n\nMensagem retornada pelo Siga Fácil: ");
			msgRetorno.append(msgErro);
			
			if (msgRetorno.length() > 0) {
				throw new Exception(msgRetorno.toString());
			}
		}
		
		return false;
	}
	
	/**
	 * Sends the trip itself. The contracting company comes from the configured CODEMPSF, the
	 * destination from the order's customer CODPARCCLI. The local TmsPagamentoAfretamento row is
	 * created before the later checks so its generated CODIGO is available as the trip number when
	 * the order has no qualifying CT-e. For "00", the returned CIOT and contract number are stored
	 * on the charter, which gets CODPGTO and status "CE", and on the payment row. Any other code
	 * throws.
	 */
	private void carregarViagem(DynamicVO configVO, String senhaDia, DynamicVO afretamentoVO) throws Exception {
		SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss");
		
		Timestamp now = TimeUtils.getNow();
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA") });
		DynamicVO parcMotoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {ordemCargaVO.asBigDecimal("CODPARCMOTORISTA") });
		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] {configVO.asBigDecimal("CODEMPSF") });
		DynamicVO parcProprietarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { ordemCargaVO.asBigDecimal("CODPARCPROPANTT")});
		DynamicVO parcClienteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { ordemCargaVO.asBigDecimal("CODPARCCLI") });
		DynamicVO veiculoVO  = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] { ordemCargaVO.asBigDecimal("CODVEICULO") });
	
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.rtkomp.com.br/\">");
		xmlBody.append("   <soapenv:Header/>");
		xmlBody.append("    <soapenv:Body>");
		xmlBody.append("        <ws:carregarViagemCTRC>");
		xmlBody.append("            <cdContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</cdContratante>");//obrigatorio
		xmlBody.append("            <dsSenha>").append(senhaDia).append("</dsSenha>");//obrigatorio
		xmlBody.append("            <carregarViagem>");
		xmlBody.append("                <nsuContratante>")
				.append(configVO.asString("CODCONTRATANTESF"))
				.append(StringUtils.padl(StringUtils.padl(TimeUtils.getNow().getTime(), 10), 11, '0'))
				.append("</nsuContratante>");//obrigatorio
		xmlBody.append("                <filialTransporte>1</filialTransporte>");//obrigatorio
		xmlBody.append("                <codigoFilialContratante>1</codigoFilialContratante>");//obrigatorio
		
		//Cria o pagamento (tms)
		DynamicVO pagamentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
		pagamentoVO.setProperty("TIPO", "CS");//Siga Fácil
		pagamentoVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
		pagamentoVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
		pagamentoVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
		pagamentoVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));
		
		PersistentLocalEntity persistentPagamento = dwfEntityFacade.createEntity("TmsPagamentoAfretamento", (EntityVO) pagamentoVO);
		// Re-reading the value object after createEntity picks up the generated CODIGO used later
		// as the trip number fallback and as the charter's CODPGTO.
		pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
		
		//Dados motorista
		xmlBody.append("                <cpfMotorista>").append(parcMotoristaVO.asString("CGC_CPF")).append("</cpfMotorista>");//obrigatorio
		xmlBody.append("                <nomeCondutor>").append(escapeXml(parcMotoristaVO.asString("NOMEPARC"))).append("</nomeCondutor>");//obrigatorio
		
		//Cartão do adiantamento
		boolean incluiuMotorista = false;
		boolean incluiuContratado = false;
		if (TIPO_FAVORECIDO_CONTRATADO.equals(afretamentoVO.asString("TIPOFAVORECIDOADIANT"))) {
			xmlBody.append("                <nrCartaoTransportador>").append(afretamentoVO.asString("NROCARTAOADIANT")).append("</nrCartaoTransportador>");
			incluiuContratado = true;
		} else if (TIPO_FAVORECIDO_MOTORISTA.equals(afretamentoVO.asString("TIPOFAVORECIDOADIANT"))) {
			xmlBody.append("                <nrCartaoAssociacao>").append(afretamentoVO.asString("NROCARTAOADIANT")).append("</nrCartaoAssociacao>");
			incluiuMotorista = true;
		}
		
		//Cartão do saldo, se o favorecido ainda não recebeu cartão
		if (TIPO_FAVORECIDO_CONTRATADO.equals(afretamentoVO.asString("TIPOFAVORECIDOSALDO")) && !incluiuContratado) {
			xmlBody.append("                <nrCartaoTransportador>").append(afretamentoVO.asString("NROCARTAOSALDO")).append("</nrCartaoTransportador>");
		} else if (TIPO_FAVORECIDO_MOTORISTA.equals(afretamentoVO.asString("TIPOFAVORECIDOSALDO")) && !incluiuMotorista) {
			xmlBody.append("                <nrCartaoAssociacao>").append(afretamentoVO.asString("NROCARTAOSALDO")).append("</nrCartaoAssociacao>");
		}
		
		//Proprietário antt
		xmlBody.append("                <cpfCnpjTransportador>").append(parcProprietarioVO.asString("CGC_CPF")).append("</cpfCnpjTransportador>");
		xmlBody.append("                <razaoSocialTransportador>").append(escapeXml(parcProprietarioVO.asString("RAZAOSOCIAL"))).append("</razaoSocialTransportador>");
		
		// RNTRC is required for the contracted party; a missing value throws before any remote
		// call, but after the payment row above has been created.
		if (StringUtils.isNotEmpty(parcProprietarioVO.asString("RNTRC"))) {
			xmlBody.append("                <rntrcTransportador>").append(parcProprietarioVO.asString("RNTRC")).append("</rntrcTransportador>");//obrigatorio, não podemos deixar em branco.
		} else {
			throw new Exception(String.format("Não foi localizado o RNTRC para o parceiro %s-%s.", parcProprietarioVO.asBigDecimal("CODPARC"), parcProprietarioVO.asString("NOMEPARC")));	
		}
		
		// Settlement rule codes depend only on whether TIPOTRANSPORTADOR is "TAC": advance "4" and
		// balance "6" for TAC, "1" and "3" for any other type.
		xmlBody.append("                <regraQuitacaoAdiantamento>")
			.append("TAC".equals(ordemCargaVO.asString("TIPOTRANSPORTADOR")) ? "4" : "1")
			.append("</regraQuitacaoAdiantamento>");
		xmlBody.append("                <regraQuitacaoQuitacao>")
			.append("TAC".equals(ordemCargaVO.asString("TIPOTRANSPORTADOR")) ? "6" : "3")
			.append("</regraQuitacaoQuitacao>");
		
		// Bank details are checked and sent only for the deposit method. The empty checks come
		// before the account-type check, so a missing type gets the "not informed" message; after
		// that only "CC" is accepted.
		if (DEPOSITO.equals(afretamentoVO.asString("FORMAPGTOADIANT"))) {
			if (StringUtils.isEmpty(afretamentoVO.asBigDecimal("CODBCOADIANT"))) {
				throw new Exception("Não foi informado o banco para pagar o adiantamento.");
			}
			
			if (StringUtils.isEmpty(afretamentoVO.asBigDecimal("AGENCIAADIANT"))) {
				throw new Exception("Não foi informado a agência para pagar o adiantamento.");
			}
			
			if (StringUtils.isEmpty(afretamentoVO.asString("TIPOCONTAADIANT"))) {
				throw new Exception("Não foi informado o tipo da conta para pagar o adiantamento.");
			}
			
			if (StringUtils.isEmpty(afretamentoVO.asString("CONTAADIANT"))) {
				throw new Exception("Não foi informado a conta para pagar o adiantamento.");
			}
			
			if (!"CC".equals(afretamentoVO.asString("TIPOCONTAADIANT"))) {
				throw new Exception("Para o Siga Fácil somente é válida conta correte.");
			}
			
			xmlBody.append("                <numeroBanco>").append(afretamentoVO.asBigDecimal("CODBCOADIANT")).append("</numeroBanco>");
			xmlBody.append("                <numeroAgencia>").append(afretamentoVO.asString("AGENCIAADIANT")).append("</numeroAgencia>");
			xmlBody.append("                <numeroContaCorrente>").append(afretamentoVO.asString("CONTAADIANT")).append("</numeroContaCorrente>");
		}
		
		xmlBody.append("                <tipoViagem>1</tipoViagem>");//obrigatorio
		
		// codigoCiot is sent, as 0, only for TAC transporters; for other types the tag is left
		// out.
		if ("TAC".equals(ordemCargaVO.asString("TIPOTRANSPORTADOR"))) {
			xmlBody.append("                <codigoCiot>0</codigoCiot>");//obrigatorio se TAC
		} 
		
		xmlBody.append("                <idTac>").append("TAC".equals(ordemCargaVO.asString("TIPOTRANSPORTADOR")) ? "1" : "0").append("</idTac>");//obrigatorio
		
		xmlBody.append("                <nrContrato>0</nrContrato>");
		
		// The advance goes entirely to one side: driver beneficiary ("3") sends 0 to prAdtoTAC and
		// 100 to prAdtoVinculado, and any other type sends 100 and 0. The balance split below
		// follows TIPOFAVORECIDOSALDO the same way.
		if (TIPO_FAVORECIDO_MOTORISTA.equals(afretamentoVO.asString("TIPOFAVORECIDOADIANT"))) {
			xmlBody.append("                <prAdtoTAC>0</prAdtoTAC>");
			xmlBody.append("                <prAdtoVinculado>100</prAdtoVinculado>");
		} else {
			xmlBody.append("                <prAdtoTAC>100</prAdtoTAC>");
			xmlBody.append("                <prAdtoVinculado>0</prAdtoVinculado>");
		}
		
		if (TIPO_FAVORECIDO_MOTORISTA.equals(afretamentoVO.asString("TIPOFAVORECIDOSALDO"))) {
			xmlBody.append("                <prQuitacaoTAC>0</prQuitacaoTAC>");
			xmlBody.append("                <prQuitacaoVinculado>100</prQuitacaoVinculado>");
		} else {
			xmlBody.append("                <prQuitacaoTAC>100</prQuitacaoTAC>");
			xmlBody.append("                <prQuitacaoVinculado>0</prQuitacaoVinculado>");
		}
		
		xmlBody.append("                <cdGrupoDocETF>05</cdGrupoDocETF>");//obrigatorio
		// The driver's document is sent as the interested party and the ANTT owner as the
		// contracted party, while the contracting party's CNPJ and RNTRC come from the configured
		// company.
		xmlBody.append("                <cpfCnpjInteressado>").append(parcMotoristaVO.asString("CGC_CPF")).append("</cpfCnpjInteressado>");//obrigatorio
		xmlBody.append("                <cpfCnpjContratado>").append(parcProprietarioVO.asString("CGC_CPF")).append("</cpfCnpjContratado>");//obrigatorio
		xmlBody.append("                <rntrcContratado>").append(parcProprietarioVO.asString("RNTRC")).append("</rntrcContratado>");//obrigatorio
		xmlBody.append("                <cpfCnpjContratante>").append(empresaVO.asString("CGC")).append("</cpfCnpjContratante>");//obrigatorio
		
		// The contracting company must have an RNTRC; without it the request is not sent and the
		// error names the company's code and name.
		if (StringUtils.isNotEmpty(empresaVO.asString("RNTRC"))) {
			xmlBody.append("                <rntrcContratante>").append(empresaVO.asString("RNTRC")).append("</rntrcContratante>");//obrigatorio
		} else {
			throw new Exception(String.format("Não foi localizado o RNTRC para a empresa %s-%s.", empresaVO.asBigDecimal("CODEMP"), empresaVO.asString("RAZAOSOCIAL")));
		}
		
		xmlBody.append("                <cpfCnpjDestinatario>").append(parcClienteVO.asString("CGC_CPF")).append("</cpfCnpjDestinatario>");//obrigatorio
		
		// Origin and destination are sent as the cities' fiscal municipality codes (CODMUNFIS),
		// looked up from the order's CODCIDORIGEM and CODCIDDESTINO.
		DynamicVO cidadeOrigVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
		DynamicVO cidadeDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));
		xmlBody.append("                <codigoMunicipioOrigem>").append(cidadeOrigVO.asBigDecimal("CODMUNFIS")).append("</codigoMunicipioOrigem>");//obrigatorio
		xmlBody.append("                <codigoMunicipioDestino>").append(cidadeDestVO.asBigDecimal("CODMUNFIS")).append("</codigoMunicipioDestino>");//obrigatorio
		
		DynamicVO prodPredominanteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", ordemCargaVO.asBigDecimal("CODPROD"));
		// The predominant product must have a non-zero cargo nature code, which is left-padded
		// with '0' to four characters: 12 is sent as "0012".
		if (prodPredominanteVO.asInt("CODNATPAMCARD") == 0) {
			throw new Exception(String.format("O campo 'Natureza Produto Receita Federal' no produto predomintante %s deve ser informado.", prodPredominanteVO.asBigDecimal("CODPROD")));
		}
		
		xmlBody.append("                <codigoNaturezaCarga>").append(StringUtils.padl(prodPredominanteVO.asBigDecimal("CODNATPAMCARD"), 4 , '0')).append("</codigoNaturezaCarga>");//obrigatorio
		xmlBody.append("                <pesoCarga>").append(ordemCargaVO.asBigDecimalOrZero("PESOTOTAL")).append("</pesoCarga>");//obrigatorio
		xmlBody.append("                <flagCliente>1</flagCliente>");//obrigatorio
		
		// Start date is DHSAIDA, or now when empty; end date is DHCHEGADA, or the expected arrival
		// DHPREVCGD when no arrival is recorded. Only the day part of each is sent.
		Timestamp dataSaida = null;
		if (ordemCargaVO.asTimestamp("DHSAIDA") == null) {
			dataSaida = TimeUtils.getNow();
		} else {
			dataSaida = ordemCargaVO.asTimestamp("DHSAIDA");
		}
		
		Timestamp dataChegada = null;
		if (ordemCargaVO.asTimestamp("DHCHEGADA") == null) {
			dataChegada = ordemCargaVO.asTimestamp("DHPREVCGD");
		} else {
			dataChegada = ordemCargaVO.asTimestamp("DHCHEGADA");
		}
		
		xmlBody.append("                <dataInicioViagem>").append(dfDate.format(dataSaida)).append("</dataInicioViagem>");//obrigatorio
		xmlBody.append("                <dataFimViagem>").append(dfDate.format(dataChegada)).append("</dataFimViagem>");//obrigatorio
		
		xmlBody.append("                <tipoViagemANTT>1</tipoViagemANTT>");//obrigatorio
		
		//Veiculo
		xmlBody.append("            <veiculoOperacaoTransp>");//obrigatorio
		xmlBody.append("                <placa>").append(veiculoVO.asString("PLACA")).append("</placa>");//obrigatorio
		
		// The vehicle's ANTT value is required and goes out as rntrc inside veiculoOperacaoTransp.
		if (StringUtils.isNotEmpty(veiculoVO.asString("ANTT"))) {
			xmlBody.append("                <rntrc>").append(veiculoVO.asString("ANTT")).append("</rntrc>");//obrigatorio
		}  else {
			throw new Exception(String.format("Não foi localizado o ANTT para o veículo %s-%s.", veiculoVO.asBigDecimal("CODVEICULO"), veiculoVO.asString("PLACA")));
		}
		
		xmlBody.append("            </veiculoOperacaoTransp>");
		
		//Notas
		Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "(this.STATUSCTE IN ('A', 'S') OR this.STATUSNFSE = 'A') AND this.CODEMP = ? AND this.ORDEMCARGA = ?", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA") }));
		BigDecimal nroCTe = pagamentoVO.asBigDecimal("CODIGO");
		for (DynamicVO cteVO : ctes) {
			nroCTe = cteVO.asBigDecimal("NUMNOTA");
			
			xmlBody.append("            <listaCTRC>");//obrigatorio 
			xmlBody.append("                <nsuContratante>")
					.append(configVO.asString("CODCONTRATANTESF"))
					.append(StringUtils.padl(StringUtils.padl(TimeUtils.getNow().getTime(), 10), 11, '0'))
					.append("</nsuContratante>");//obrigatorio
			xmlBody.append("                <numeroEmpresa>").append(configVO.asString("CODCONTRATANTESF")).append("</numeroEmpresa>");//obrigatorio
			xmlBody.append("                <filialTransporte>1</filialTransporte>");//obrigatorio
			xmlBody.append("                <filialConhecimento>1</filialConhecimento>");//obrigatorio
			xmlBody.append("                <numeroCTRC>").append(cteVO.asBigDecimal("NUMNOTA")).append("</numeroCTRC>");//obrigatorio
			xmlBody.append("                <numeroSerie>").append(cteVO.asString("SERIENOTA")).append("</numeroSerie>");//obrigatorio
			
			// The first linked NotaConhecimentoTransporte supplies numeroNotaFiscal; when there is
			// none, the CT-e's own number is sent.
			Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] {cteVO.asBigDecimal("NUNOTA") }));
			
			if (notas.size() > 0) {
				DynamicVO notaVO = notas.iterator().next();
				xmlBody.append("                <numeroNotaFiscal>").append(notaVO.asBigDecimal("NUMERO")).append("</numeroNotaFiscal>");
			} else {
				xmlBody.append("                <numeroNotaFiscal>").append(cteVO.asBigDecimal("NUMNOTA")).append("</numeroNotaFiscal>");
			}
			
			xmlBody.append("                <codResposta>00</codResposta>");
			xmlBody.append("                <especie>KG</especie>");//obrigatorio
			
			xmlBody.append("                <tipoPeso>0</tipoPeso>");//obrigatorio
			
			xmlBody.append("                <pesoLotacao>0</pesoLotacao>");
			
			xmlBody.append("                <idCobraDiferencaFrete>2</idCobraDiferencaFrete>");//obrigatorio
			xmlBody.append("                <exigePesoChegada>0</exigePesoChegada>");
			
			xmlBody.append("                <idTipoQuebra>3</idTipoQuebra>");//obrigatorio
			
			xmlBody.append("                <idTipoTolerancia>2</idTipoTolerancia>");
			xmlBody.append("                <percentTolerancia>0</percentTolerancia>");
			xmlBody.append("                <percentToleranciaSup>0</percentToleranciaSup>");
			
			xmlBody.append("                <exigeDataEntregaPOS>2</exigeDataEntregaPOS>");//obrigatorio
			
			xmlBody.append("                <valorMercadoriaKG>0</valorMercadoriaKG>");
			xmlBody.append("                <valorTotalMercadoria>0</valorTotalMercadoria>");
			
			// Quantity and gross weight both come from the first 'PESO BRUTO' measure of the note,
			// falling back to the order's PESOTOTAL when none exists.
			Collection<DynamicVO> medidas = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("UnidadeMedida", "this.NUNOTA = ? AND this.TIPMED = 'PESO BRUTO'", 
					new Object[] {cteVO.asBigDecimal("NUNOTA") }));
			
			if (medidas.size() > 0) {
				DynamicVO medidaVO = medidas.iterator().next();
				xmlBody.append("                <quantidade>").append(medidaVO.asBigDecimal("QTDMED")).append("</quantidade>");
				xmlBody.append("                <pesoBruto>").append(medidaVO.asBigDecimal("QTDMED")).append("</pesoBruto>");
			} else {
				xmlBody.append("                <quantidade>").append(ordemCargaVO.asBigDecimal("PESOTOTAL")).append("</quantidade>");
				xmlBody.append("                <pesoBruto>").append(ordemCargaVO.asBigDecimal("PESOTOTAL")).append("</pesoBruto>");	
			}
			
			// Every listaCTRC block repeats the charter's totals, rounded to two decimals.
			// Deductions (insurance, IRRF, INSS, SEST/SENAT, other discounts) are sent as negative
			// values, and VLRSESTSENAT is split evenly: 30 gives -15 for both valorSenat and
			// valorSest; a VLRINSS of 50 gives -50.
			xmlBody.append("                <valorAdiantamento>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimal("VLRADIANT"), 2)).append("</valorAdiantamento>");
			xmlBody.append("                <valorTarifaFrete>0</valorTarifaFrete>");
			xmlBody.append("                <valorFrete>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRFRTACERT"), 2)).append("</valorFrete>");//obrigatorio
			xmlBody.append("                <valorPedagio>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO"), 2)).append("</valorPedagio>");
			xmlBody.append("                <valorTarifaEmissaoCartao>0</valorTarifaEmissaoCartao>");
			xmlBody.append("                <valorCartaoPedagio>0</valorCartaoPedagio>");
			xmlBody.append("                <valorSeguro>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRTAXASEGURO").multiply(BigDecimal.ONE.negate()), 2)).append("</valorSeguro>");
			xmlBody.append("                <valorIRRF>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRIRRF").multiply(BigDecimal.ONE.negate()), 2)).append("</valorIRRF>");
			xmlBody.append("                <valorINSS>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRINSS").multiply(BigDecimal.ONE.negate()), 2)).append("</valorINSS>");
			xmlBody.append("                <valorSenat>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRSESTSENAT").multiply(BigDecimal.ONE.negate()).divide(BigDecimal.valueOf(2), BigDecimalUtil.MATH_CTX), 2)).append("</valorSenat>");
			xmlBody.append("                <valorSest>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRSESTSENAT").multiply(BigDecimal.ONE.negate()).divide(BigDecimal.valueOf(2), BigDecimalUtil.MATH_CTX), 2)).append("</valorSest>");
			xmlBody.append("                <valorOutrosDescontos>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRDESC").multiply(BigDecimal.ONE.negate()), 2)).append("</valorOutrosDescontos>");
			xmlBody.append("            </listaCTRC>");
		}
		
		xmlBody.append("                <numeroViagem>").append(nroCTe).append("</numeroViagem>");//obrigatorio
		
		xmlBody.append("                <listaParcelasAdiant/>");
		
		xmlBody.append("                <data>").append(dfDate.format(now)).append("</data>");//obrigatorio
		xmlBody.append("                <hora>").append(dfTime.format(now)).append("</hora>");//obrigatorio
		
		xmlBody.append("            </carregarViagem>");
		xmlBody.append("        </ws:carregarViagemCTRC>");
		xmlBody.append("    </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");
		
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Envio carregarViagemCTRC: " + xmlBody.toString().replaceAll("(?s)<dsSenha>.*?</dsSenha>", "<dsSenha>****</dsSenha>"));
		}
		
		String responseSoap = SoapHelper.sendSoapRequest(("P".equals(configVO.asString("AMBIENTESF")) ? URL_PRODUCAO : URL_HOMOLOGACAO), xmlBody.toString());
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Retorno carregarViagemCTRC: " + responseSoap);
		}
		
		Document docResponse = null;
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}
		
		Element rootResponse = docResponse.getRootElement();
		String codResposta = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//carregarViagemCTRCResponse//return//codResposta");
		
		StringBuffer msgRetorno = new StringBuffer();
		if ("00".equals(codResposta)) {
			String ciot = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//carregarViagemCTRCResponse//return//codigoIdentificacaoOperacao");
			String nroContrato = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//carregarViagemCTRCResponse//return//nrContrato");
			
			try {
				// The charter is reloaded by its full key before the update. The CIOT, CODPGTO and
				// status "CE" written here are what confirmarCarregamento checks and what makes
				// gerarViagem refuse a second issuance.
				PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[] {afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT") });
				afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
				afretamentoVO.setProperty("NUCIOT", ciot);
				afretamentoVO.setProperty("CODPGTO", pagamentoVO.asBigDecimal("CODIGO"));
				afretamentoVO.setProperty("STATUSPGTO", "CE");
				persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
				
				// The payment row keeps the same CIOT and the returned contract number, which
				// confirmarCarregamento and cancelarCarregamento later send as numeroOperacao.
				pagamentoVO.setProperty("NUCIOT", ciot);
				pagamentoVO.setProperty("IDCONTRATO", nroContrato);
				persistentPagamento.setValueObject((EntityVO) pagamentoVO);
				
			} catch (Exception e) {
				e.printStackTrace();
				
				//Caso não consiga anotar a Ciot devemos mostrar ao usuário pois a operação deverá ser realizada manualmente
				//por este motivo retornaremos um exception, pois será preciso que o usuário identifique esta mensagem para 
				//consiga realizar a sua anotação.
				throw new Exception(String.format("Falha ao alterar o afretamento. Número do CIOT para anotação: %s", ciot)); 
			}
		} else {
			String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//carregarViagemCTRCResponse//return//msgErro");
			msgRetorno.append("Não foi possível incluir o contrato de frete.\n\nMensagem retornada pelo Siga Fácil: ");
			msgRetorno.append(msgErro);
		}
		
		if (msgRetorno.length() > 0) {
			throw new Exception(msgRetorno.toString());
		}
	}
	
	/**
	 * Registers a driver with the service. The complement record is optional to load, but the
	 * fields it supplies are not: mother's name, birth date, identity and RG issue date are
	 * checked in that order, and the first missing one throws with its own message. Address,
	 * contact and e-mail fields follow, with a fixed e-mail when the partner has none. Returns
	 * true for "00" or "32"; any other code throws with the service's message and exception list.
	 */
	private boolean incluirMotorista(DynamicVO configVO, String senhaDia, DynamicVO parcMotoristaVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO complemMoristaVO = null;
		// A failed lookup is swallowed and leaves the complement null, so a driver without one
		// gets the mother's-name error below instead of a lookup error.
		try {
			complemMoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { parcMotoristaVO.asBigDecimal("CODPARC") });
		} catch (Exception e) {/*Não localizado*/}
		
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.rtkomp.com.br/\">");
		xmlBody.append("   <soapenv:Header/>");
		xmlBody.append("    <soapenv:Body>");
		xmlBody.append("        <ws:integrarMotorista>");
		xmlBody.append("            <cdContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</cdContratante>");//obrigatorio
		xmlBody.append("            <dsSenha>").append(senhaDia).append("</dsSenha>");//obrigatorio
		xmlBody.append("            <beanMotorista>");
		xmlBody.append("                <nsuContratante>")
				.append(configVO.asString("CODCONTRATANTESF"))
				.append(StringUtils.padl(StringUtils.padl(TimeUtils.getNow().getTime(), 10), 11, '0'))
				.append("</nsuContratante>");//obrigatorio
		xmlBody.append("                <codigoContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</codigoContratante>");//obrigatorio
		xmlBody.append("                <codigoFilial>").append("1").append("</codigoFilial>");//obrigatorio
		xmlBody.append("                <cpf>").append(parcMotoristaVO.asString("CGC_CPF")).append("</cpf>");//obrigatorio
		xmlBody.append("                <nome>").append(escapeXml(parcMotoristaVO.asString("NOMEPARC"))).append("</nome>");//obrigatorio
		
		if (complemMoristaVO != null && complemMoristaVO.asString("MAE") != null) {//nmMae
			xmlBody.append("                <nmMae>").append(complemMoristaVO.asString("MAE")).append("</nmMae>");//obrigatorio
			
			if (parcMotoristaVO.asTimestamp("DTNASC") != null) {//dtNascimento
				xmlBody.append("                <dtNascimento>").append(TimeUtils.formataDDMMYYYY(parcMotoristaVO.asTimestamp("DTNASC"))).append("</dtNascimento>");//obrigatorio
				
				/**
				 * 1 – Masculino
				 * 2 – Feminino
				 */
				xmlBody.append("                <idSexo>").append("M".equals(parcMotoristaVO.asString("SEXO")) ? "1" : "2").append("</idSexo>");//obrigatorio
				
				if (StringUtils.isNotEmpty(parcMotoristaVO.asString("IDENTINSCESTAD"))) {//ierg
					xmlBody.append("                <ierg>").append(parcMotoristaVO.asString("IDENTINSCESTAD")).append("</ierg>");//obrigatorio
					
					// The RG issuing-state tag is optional and sends the state abbreviation from
					// the UnidadeFederativa row; the issue date that follows is required.
					if (StringUtils.isNotEmpty(parcMotoristaVO.asBigDecimal("RGCODUFEXPEDICAO"))) {
						DynamicVO ufVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", parcMotoristaVO.asBigDecimal("RGCODUFEXPEDICAO"));
						xmlBody.append("                <orgaoExpedidorRG>").append(ufVO.asString("UF")).append("</orgaoExpedidorRG>");//obrigatorio, envia a sigla da UF
					}
					
					if (StringUtils.isNotEmpty(parcMotoristaVO.asTimestamp("DTEMISAORG"))) {
						//dtExpedicaoRG
						xmlBody.append("                <dtExpedicaoRG>").append(TimeUtils.formataDDMMYYYY(parcMotoristaVO.asTimestamp("DTEMISAORG")))
								.append("</dtExpedicaoRG>");//obrigatorio
					} else {
						throw new Exception(String.format("Não foi localizado a data de expedição do RG para o Motorista '%s-%s'",
								parcMotoristaVO.asBigDecimal("CODPARC"), parcMotoristaVO.asString("NOMEPARC")));
					}
				} else {
					throw new Exception(String.format("Não foi localizado a identidade para o Motorista '%s-%s'",
							parcMotoristaVO.asBigDecimal("CODPARC"), parcMotoristaVO.asString("NOMEPARC")));
				} 
			} else {
				throw new Exception(String.format("Não foi localizado a data de Nascimento para o Motorista '%s-%s'",
						parcMotoristaVO.asBigDecimal("CODPARC"), parcMotoristaVO.asString("NOMEPARC")));
			}
		} else {
			throw new Exception(String.format("Não foi localizado o nome da Mãe para o Motorista '%s-%s'",
					parcMotoristaVO.asBigDecimal("CODPARC"), parcMotoristaVO.asString("NOMEPARC")));
		}
		
		//rntrc
		xmlBody.append("                <rntrc>").append(StringUtils.getNullAsEmpty(parcMotoristaVO.asString("RNTRC"))).append("</rntrc>");//obrigatorio
		
		//email
		if (StringUtils.isNotEmpty(parcMotoristaVO.asString("EMAIL"))) {
			xmlBody.append("                <email>").append(escapeXml(parcMotoristaVO.asString("EMAIL"))).append("</email>");//obrigatorio
		} else {
			//e-mail padrão quando o parceiro não possui e-mail
			xmlBody.append("                <email>NAOINFORMADO@NAOINFORMADO.COM.BR</email>");//obrigatorio
		}
		
		//endereco
		if (parcMotoristaVO.asInt("CODEND") > 0) {
			DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Endereco", parcMotoristaVO.asBigDecimal("CODEND"));
			
			String logradouro = "";
			if (StringUtils.isNotEmpty(enderecoVO.asString("TIPO"))) logradouro = enderecoVO.asString("TIPO");
			if (StringUtils.isNotEmpty(enderecoVO.asString("NOMEEND"))) {
				if (StringUtils.getNullAsEmpty(logradouro).length() > 0) logradouro += " ";
				logradouro += enderecoVO.asString("NOMEEND");
			}
			xmlBody.append("                <endereco>").append(escapeXml(logradouro)).append("</endereco>");//obrigatorio
		}
		
		//numcasa
		if (StringUtils.isNotEmpty(parcMotoristaVO.asString("NUMEND"))) {
			String numero = parcMotoristaVO.asString("NUMEND").replaceAll("[^\\d]", "");//remove tudo que não é digito
			if (StringUtils.isEmpty(numero)) numero = "0";
			xmlBody.append("                <numcasa>").append(numero).append("</numcasa>");
		}
		
		//complemento
		if (StringUtils.isNotEmpty(parcMotoristaVO.asString("COMPLEMENTO"))) {
			xmlBody.append("                <complemento>").append(escapeXml(parcMotoristaVO.asString("COMPLEMENTO"))).append("</complemento>");
		}
		
		//bairro
		if (parcMotoristaVO.asInt("CODBAI") > 0) {
			DynamicVO bairroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Bairro", parcMotoristaVO.asBigDecimal("CODBAI"));
			xmlBody.append("                <bairro>").append(escapeXml(bairroVO.asString("NOMEBAI"))).append("</bairro>");
		}
		
		if (StringUtils.isNotEmpty(parcMotoristaVO.asBigDecimal("CODCID"))) {
			DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", parcMotoristaVO.asBigDecimal("CODCID"));
			DynamicVO ufVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", cidadeVO.asBigDecimal("UF"));
			xmlBody.append("                <cidade>").append(cidadeVO.asString("NOMECID")).append("</cidade>");
			xmlBody.append("                <idestado>").append(ufVO.asString("UF")).append("</idestado>");//obrigatorio, envia a sigla da UF
		}
		
		//cep
		if (StringUtils.isNotEmpty(parcMotoristaVO.asString("CEP"))) {
			xmlBody.append("                <cep>").append(parcMotoristaVO.asString("CEP")).append("</cep>");
		}
		
		//telefone
		if (StringUtils.isNotEmpty(parcMotoristaVO.asString("TELEFONE"))) {
			String telefone = parcMotoristaVO.asString("TELEFONE");
			telefone = telefone.replaceAll("[^\\d]", "");//remove tudo que não é digito
			if (StringUtils.isNotEmpty(telefone)) xmlBody.append("                <telefone>").append(telefone).append("</telefone>");
		}
		
		//celular
		if (StringUtils.isNotEmpty(parcMotoristaVO.asString("FAX"))) {
			String telefone = parcMotoristaVO.asString("FAX");
			telefone = telefone.replaceAll("[^\\d]", "");//remove tudo que não é digito
			if (StringUtils.isNotEmpty(telefone)) xmlBody.append("                <celular>").append(telefone).append("</celular>");
		}
		
		SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss");
		
		Timestamp now = TimeUtils.getNow();
		xmlBody.append("                <data>").append(dfDate.format(now)).append("</data>");//obrigatorio
		xmlBody.append("                <hora>").append(dfTime.format(now)).append("</hora>");//obrigatorio
		
		xmlBody.append("            </beanMotorista>");
		xmlBody.append("        </ws:integrarMotorista>");
		xmlBody.append("    </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");
		
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Envio integrarMotorista: " + xmlBody.toString().replaceAll("(?s)<dsSenha>.*?</dsSenha>", "<dsSenha>****</dsSenha>"));
		}
		
		String responseSoap = SoapHelper.sendSoapRequest(("P".equals(configVO.asString("AMBIENTESF")) ? URL_PRODUCAO : URL_HOMOLOGACAO), xmlBody.toString());
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Retorno integrarMotorista: " + responseSoap);
		}
		
		Document docResponse = null;
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}
		
		Element rootResponse = docResponse.getRootElement();
		String codResposta =  XMLUtils.SimpleXPath.getNodeText(rootResponse, "//integrarMotoristaResponse//return//codResposta");
		
		StringBuffer msgRetorno = new StringBuffer();
		if ("00".equals(codResposta) || "32".equals(codResposta)) {//32 - Motorista já existe
			return true;
		} else {
			String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//integrarMotoristaResponse//return//msgErro");
			msgRetorno.append("Não foi possível incluir o Motorista.\n\nMensagem retornada pelo Siga Fácil: ");
			msgRetorno.append(msgErro);
			
			Collection<Element> excecoes = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//integrarMotoristaResponse//return//excecao");//podem ser retornadas varias exceções
			for (Element excecao : excecoes) {
				String codigo = XMLUtils.SimpleXPath.getNodeText(excecao, ".//codigo");
				String mensagem = XMLUtils.SimpleXPath.getNodeText(excecao, ".//mensagem");
				msgRetorno.append(codigo + " - " + mensagem);
			}
			
			if (msgRetorno.length() > 0) {
				throw new Exception(msgRetorno.toString());
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the service password for today, using a copy cached in the PARAM_CONFIG parameter
	 * row. When the stored dataSenha is today, the stored password is returned without a request.
	 * Otherwise it checks the configuration, asks the service for a token with the contract code
	 * and the configured company's CNPJ, decrypts the hex answer with DES/ECB/NoPadding using the
	 * configured TOKENSF bytes as key, and writes today's date and the password back, creating the
	 * row when it does not exist.
	 */
	private String getSenha(DynamicVO configVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		Collection<PersistentLocalEntity> parameters = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ParametroSistema", "this.CHAVE = ?", new Object[]{ PARAM_CONFIG}));
		PersistentLocalEntity persistentParam = null;
		DynamicVO parametroVO = null;
		String senhaDia = null;
		// Only the first row found for the key is used; with none, a default value object is
		// prepared so the same code path can create the row after the token request.
		if (parameters.size() > 0) {
			persistentParam = parameters.iterator().next();
			parametroVO = (DynamicVO) persistentParam.getValueObject();
			
			String texto = parametroVO.asString("TEXTO");
			if(texto != null) {
				Document codConfig = XMLUtils.buildDocumentFromString(texto);
				
				Element rootResponse = codConfig.getRootElement();
				Timestamp dataSenha = XMLUtils.getAttributeAsTimestamp(rootResponse, "dataSenha");
				senhaDia = XMLUtils.getAttributeAsString(rootResponse, "senha");
				
				// The cached password is used only when the stored date's time value equals
				// TimeUtils.getToday(); any other date sends a new token request and overwrites
				// the stored text.
				if (dataSenha.getTime() == TimeUtils.getToday()) {
					return senhaDia;
				}
			}
		} else {
			parametroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
		}
		
		// These configuration checks run only when a new token is needed, so a valid cached
		// password is returned even if the fields were cleared later.
		if (configVO.asBigDecimal("CODEMPSF") == null) {
			throw new Exception("Não será possível realizar o pagamento através do Siga Fácil pois a Empresa do contrato com o Siga Fácil não foi preenchido."
					+ "\nPreencha o campo Empresa do contrato na tela Configurações do TMS.");
		}
		
		if (configVO.asString("CODCONTRATANTESF") == null) {
			throw new Exception("Não será possível realizar o pagamento através do Siga Fácil pois o Cód. Contratante não foi preenchido."
					+ "\nPreencha o campo Cód. Contratante na tela Configurações do TMS.");
		}
		
		if (configVO.asString("TOKENSF") == null) {
			throw new Exception("Não será possível realizar o pagamento através do Siga Fácil pois o Token Senha não foi preenchido."
					+ "\nPreencha o campo Token Senha na tela Configurações do TMS.");
		}
		
		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] {configVO.asBigDecimal("CODEMPSF") });
		
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.rtkomp.com.br/\">");
		xmlBody.append("   <soapenv:Header/>");
		xmlBody.append("    <soapenv:Body>");
		xmlBody.append("        <ws:gerarToken>");
		xmlBody.append("            <cdContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</cdContratante>");//obrigatorio
		xmlBody.append("            <nrCNPJ>").append(empresaVO.asString("CGC")).append("</nrCNPJ>");//obrigatorio
		xmlBody.append("        </ws:gerarToken>");
		xmlBody.append("    </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");
		
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			// The token request has no dsSenha element, so the envelope is printed without
			// masking.
			System.out.println("Envio gerarToken: " + xmlBody.toString());
		}
		
		String responseSoap = SoapHelper.sendSoapRequest(("P".equals(configVO.asString("AMBIENTESF")) ? URL_PRODUCAO : URL_HOMOLOGACAO), xmlBody.toString());
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Retorno gerarToken: " + responseSoap);
		}
		
		Document docResponse = null;
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}

		Element rootResponse = docResponse.getRootElement();
		String senhaCriptografada = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//gerarTokenResponse//return");
		
		try {
			//Decriptografando a senha vinda do sigafacil(Criptografia via DES)
			SecretKey chaveDES = new SecretKeySpec(configVO.asString("TOKENSF").getBytes(), "DES"); 
			Cipher cifraDES = Cipher.getInstance("DES/ECB/NoPadding");
			cifraDES.init(Cipher.DECRYPT_MODE, chaveDES);
			
			byte[] textoPuro = DatatypeConverter.parseHexBinary(senhaCriptografada);
			byte[] textoDecriptografado = cifraDES.doFinal(textoPuro);
			
			senhaDia = new String(textoDecriptografado);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Não foi possível obter a senha do Siga Fácil. Verifique se o Token configurado corresponde ao Cód. Contratante e ao Ambiente.");
		}

		// The stored text is a paramConfig element with dataSenha as dd/MM/yyyy of today and senha
		// as the password, the form read back through getAttributeAsTimestamp and
		// getAttributeAsString at the top of this method.
		Element paramConfig = new Element("paramConfig");
		XMLUtils.addAttributeElement(paramConfig, "dataSenha", TimeUtils.formataDDMMYYYY(new Timestamp(TimeUtils.getToday())));
		XMLUtils.addAttributeElement(paramConfig, "senha", senhaDia);

		parametroVO.setProperty("TEXTO", XMLUtils.elementToString(paramConfig));
		// A new row also gets the key, description, type "T", class and tab values; an existing
		// row only has its TEXTO replaced.
		if (persistentParam == null) {
			parametroVO.setProperty("CHAVE", PARAM_CONFIG);
			parametroVO.setProperty("DESCRICAO", "Parâmetro interno, não alterar");
			parametroVO.setProperty("TIPO", "T");
			parametroVO.setProperty("CLASSE", "Diversas");
			parametroVO.setProperty("ABA", "Geral");
			
			dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) parametroVO);
		} else {
			persistentParam.setValueObject((EntityVO) parametroVO);
		}
		
		return senhaDia;
	}
	
	/**
	 * Recebe parms = codparc (Codigo do parceiro), sequencia (Código do cartão na lista de cartões)
	 */
	public String cadastrarCartaoSigaFacil(BigDecimal codParc, BigDecimal sequencia) throws Exception {
		String mensagem = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		PersistentLocalEntity persistentCartoes = dwfEntityFacade.findEntityByPrimaryKey("TmsCartoesParceiro",  new Object[]{ codParc, sequencia });
		DynamicVO cartaoVO = (DynamicVO) persistentCartoes.getValueObject();
		
		DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
		String senhaDia = getSenha(configVO);
		
		DynamicVO parcMotoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
		
		SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss");
		
		Timestamp now = TimeUtils.getNow();
		
		if ("S".equals(parcMotoristaVO.asString("MOTORISTA"))) {
			boolean possuiMotorista = validarMotorista(configVO, senhaDia, parcMotoristaVO);
			if (!possuiMotorista) {
				incluirMotorista(configVO, senhaDia, parcMotoristaVO);
			}
		} else {
			boolean possuiTransportador = getTransportador(configVO, senhaDia, parcMotoristaVO);
			if (!possuiTransportador) {
				incluirTransportador(configVO, senhaDia, parcMotoristaVO);
			}
		}
		
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.rtkomp.com.br/\">");
		xmlBody.append("   <soapenv:Header/>");
		xmlBody.append("    <soapenv:Body>");
		xmlBody.append("        <ws:incluirAssociarCartao>");
		xmlBody.append("            <cdContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</cdContratante>");//obrigatorio
		xmlBody.append("            <dsSenha>").append(senhaDia).append("</dsSenha>");//obrigatorio
		xmlBody.append("            <incluirCartao>");
		xmlBody.append("                <nsuContratante>")
			.append(configVO.asString("CODCONTRATANTESF"))
			.append(StringUtils.padl(StringUtils.padl(TimeUtils.getNow().getTime(), 10), 11, '0'))
			.append("</nsuContratante>");//obrigatorio
		xmlBody.append("                <codigoContratante>").append(configVO.asString("CODCONTRATANTESF")).append("</codigoContratante>");//obrigatorio
		xmlBody.append("                <codigoFilial>1</codigoFilial>");//obrigatorio
		xmlBody.append("                <cpfMotorista>").append(parcMotoristaVO.asString("CGC_CPF")).append("</cpfMotorista>");//obrigatorio
		xmlBody.append("                <nomeMotorista>").append(escapeXml(parcMotoristaVO.asString("RAZAOSOCIAL"))).append("</nomeMotorista>");//obrigatorio
		xmlBody.append("                <trilha2>").append(cartaoVO.asString("NUMCARTAO")).append("</trilha2>");//obrigatorio
		// Here idtac follows the partner's own TIPOTRANSPORTADOR field, not a load order's.
		xmlBody.append("                <idtac>").append("TAC".equals(parcMotoristaVO.asString("TIPOTRANSPORTADOR")) ? "1" : "0").append("</idtac>");//obrigatorio
		xmlBody.append("                <tipoPortador>2</tipoPortador>");//obrigatorio
	    xmlBody.append("                <data>").append(dfDate.format(now)).append("</data>");//obrigatorio
		xmlBody.append("                <hora>").append(dfTime.format(now)).append("</hora>");//obrigatorio
		xmlBody.append("            </incluirCartao>");
		xmlBody.append("        </ws:incluirAssociarCartao>");
		xmlBody.append("    </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");
		
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Envio incluirCartao: " + xmlBody.toString().replaceAll("(?s)<dsSenha>.*?</dsSenha>", "<dsSenha>****</dsSenha>"));
		}
		
		String responseSoap = SoapHelper.sendSoapRequest(("P".equals(configVO.asString("AMBIENTESF")) ? URL_PRODUCAO : URL_HOMOLOGACAO), xmlBody.toString());
		if ("S".equals(configVO.asString("IMPXMLLOGSF"))) {
			System.out.println("Retorno incluirCartao: " + responseSoap);
		}
		
		Document docResponse = null;
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the other methods, an invalid XML response comes back as a returned message
			// instead of an exception, and the card is left unmarked.
			return "Erro no retorno do serviço. Não foi retornado um xml válido.";
		}
		
		Element rootResponse = docResponse.getRootElement();
		String codResposta = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//incluirAssociarCartaoResponse//return//codResposta");
		
		StringBuffer msgRetorno = new StringBuffer();
		if ("00".equals(codResposta)) {
			mensagem = "Cartão vinculado com sucesso.";
			cartaoVO.setProperty("INTEGRADO", "S");
			persistentCartoes.setValueObject((EntityVO) cartaoVO);
		} else {
			String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//incluirAssociarCartaoResponse//return//msgErro");
			msgRetorno.append("Não foi possível vincular o cartão.\n\nMensagem retornada pelo Siga Fácil: ");
			msgRetorno.append(msgErro);
		}
		
		if (msgRetorno.length() > 0) {
			throw new Exception(msgRetorno.toString());
		}
		
		return mensagem;
	}
	
}

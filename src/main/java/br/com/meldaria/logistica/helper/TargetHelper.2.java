package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.jdom.Document;
import org.jdom.Element;

public class TargetHelper {

	public static String URL_HOMOLOGACAO = "https://dev.cargo-gateway.example/frete/TMS/FreteService.svc";
	public static String URL_PRODUCAO = "https://www.cargo-gateway.example/frete/TMS/FreteService.svc";
	
	/**
	 * SimpleDateFormat is not thread-safe, and this instance is static and shared by all callers
	 * of the class.
	 */
	private final static SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");

	private EntityFacade dwfEntityFacade;
	
	private DynamicVO configVO;

	public String cadastrarAtualizarMotorista(DynamicVO ordemCargaVO, DynamicVO afretamentoVO) throws Exception {  
		
		// The driver is mandatory. The carrier code (CODPARCPROPANTT) is not checked here, and its
		// CPF/CNPJ is read unconditionally below.
		if(ordemCargaVO.asBigDecimal("CODPARCMOTORISTA")==null) {
			throw new Exception("Viagem não possui motorista informado.");
		}
		
		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
		DynamicVO parceiroTransportadorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));

		// Birth date is required because DataNascimento is always sent with a value. It is checked
		// before any XML is built so the call fails early.
		if (parceiroVO.asTimestamp("DTNASC") == null) {
			throw new Exception(String.format("Parceiro %s não possui a data de nascimento informada.",
					parceiroVO.asBigDecimal("CODPARC")));
		}
		
		StringBuilder xmlBody = new StringBuilder();

		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
		xmlBody.append("   <soapenv:Header/>");
		xmlBody.append("   <soapenv:Body>");
		xmlBody.append("      <tms:CadastrarAtualizarMotorista>");
		xmlBody.append("         <tms:auth>");
		xmlBody.append("            <tms:Usuario>").append(escapeXml(configVO.asString("USUARIOTARGET"))).append("</tms:Usuario>"); 
		xmlBody.append("            <tms:Senha>").append(escapeXml(configVO.asString("SENHATARGET"))).append("</tms:Senha>");
		xmlBody.append("            <tms:Token i:nil=\"true\"/>");
		xmlBody.append("         </tms:auth>");
		xmlBody.append("         <tms:motorista>");
		xmlBody.append("            <tms:Instrucao>1</tms:Instrucao>");
		xmlBody.append("            <tms:CPFCNPJTransportador>").append(escapeXml(parceiroTransportadorVO.asString("CGC_CPF"))).append("</tms:CPFCNPJTransportador>"); 
		xmlBody.append("            <tms:IdMotorista i:nil=\"true\"/>"); 
		String nome = StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC"));
		String primeiroNome = nome;
		String sobrenome = null;
		// Splits the name at the first space only. "Maria da Silva" gives first name "Maria" and
		// surname "da Silva". A name without a space, or one starting with a space, is sent whole
		// as the first name with a nil-less null surname.
		if(nome.indexOf(" ")>0) {
			primeiroNome = nome.substring(0, nome.indexOf(" "));
			sobrenome = nome.substring(nome.indexOf(" ")+1);
		}
		xmlBody.append("            <tms:Nome>").append(escapeXml(StringUtils.replaceAccentuatedChars(primeiroNome))).append("</tms:Nome>"); 
		// When the name has no space, sobrenome stays null, and the element is written with
		// whatever the two helpers return for null.
		xmlBody.append("            <tms:Sobrenome>").append(escapeXml(StringUtils.replaceAccentuatedChars(sobrenome))).append("</tms:Sobrenome>"); 
		xmlBody.append("            <tms:CPF>").append(escapeXml(parceiroVO.asString("CGC_CPF"))).append("</tms:CPF>");
		if (StringUtils.isNotEmpty(parceiroVO.asString("IDENTINSCESTAD"))) {
			xmlBody.append("            <tms:NumeroRG>").append(escapeXml(parceiroVO.asString("IDENTINSCESTAD").trim()))
					.append("</tms:NumeroRG>");
		} else {
			xmlBody.append("            <tms:NumeroRG i:nil=\"true\"/>");
		}
		if (StringUtils.isNotEmpty(parceiroVO.asString("EMISSORRG"))) {
			xmlBody.append("            <tms:OrgaoEmissorRg>").append(escapeXml(parceiroVO.asString("EMISSORRG")))
					.append("</tms:OrgaoEmissorRg>");
		} else {
			xmlBody.append("            <tms:OrgaoEmissorRg i:nil=\"true\"/>");
		}
		xmlBody.append("            <tms:DataNascimento>").append(yyyyMMdd.format(parceiroVO.asTimestamp("DTNASC")))
				.append("</tms:DataNascimento>");
		xmlBody.append("            <tms:Sexo>").append(parceiroVO.asString("SEXO")==null? "M" : escapeXml(parceiroVO.asString("SEXO"))).append("</tms:Sexo>"); 
		xmlBody.append("            <tms:EstadoCivil>0</tms:EstadoCivil>"); 
		
		// The complement record is required because the parent names live there, but each parent
		// name may still be empty and is then sent as nil.
		DynamicVO complementoVO = parceiroVO.asDymamicVO("ComplementoParc");
		if(complementoVO == null) {
			throw new Exception(String.format("Dados complementares do parceiro %s não cadastrados. Preencha os campos Nome do Pai e da Mãe",
					parceiroVO.asBigDecimal("CODPARC")));
		}
		if(StringUtils.isNotEmpty(complementoVO.asString("PAI"))) {
			xmlBody.append("            <tms:NomePai>").append(escapeXml(StringUtils.replaceAccentuatedChars(complementoVO.asString("PAI")).trim())).append("</tms:NomePai>");
		} else {
			xmlBody.append("            <tms:NomePai i:nil=\"true\"/>");
		}
		if(StringUtils.isNotEmpty(complementoVO.asString("MAE"))) {
			xmlBody.append("            <tms:NomeMae>").append(escapeXml(StringUtils.replaceAccentuatedChars(complementoVO.asString("MAE")).trim())).append("</tms:NomeMae>");
		} else {
			xmlBody.append("            <tms:NomeMae i:nil=\"true\"/>");
		}
		if(StringUtils.isNotEmpty(parceiroVO.asString("EMAIL"))) {
			xmlBody.append("            <tms:Email>").append(escapeXml(parceiroVO.asString("EMAIL").trim())).append("</tms:Email>");
		} else {
			xmlBody.append("            <tms:Email i:nil=\"true\"/>");
		}
		if(StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))) {
			// Phone numbers are sent as digits only, e.g. "(11) 9876-5432" becomes "1198765432".
			// FAX is the field sent as the mobile number.
			xmlBody.append("            <tms:Telefone>").append(parceiroVO.asString("TELEFONE").replaceAll("[^\\d]", "")).append("</tms:Telefone>");
		} else {
			xmlBody.append("            <tms:Telefone i:nil=\"true\"/>");
		}
		if(StringUtils.isNotEmpty(parceiroVO.asString("FAX"))) {
			xmlBody.append("            <tms:TelefoneCelular>").append(parceiroVO.asString("FAX").replaceAll("[^\\d]", "")).append("</tms:TelefoneCelular>");
		} else {
			xmlBody.append("            <tms:TelefoneCelular i:nil=\"true\"/>");
		}
		
		// asInt is expected to give 0 for an empty nationality, which sends nil instead of looking
		// up a country.
		if(complementoVO.asInt("NACIONALIDADE") != 0) {
			xmlBody.append("            <tms:Nacionalidade>").append(escapeXml(StringUtils.replaceAccentuatedChars(getNomePais(complementoVO.asBigDecimal("NACIONALIDADE"))))).append("</tms:Nacionalidade>");
		} else {
			xmlBody.append("            <tms:Nacionalidade i:nil=\"true\"/>");
		}
		
		String endereco = "";
		String bairro = "";
		if(parceiroVO.asBigDecimal("CODEND") != null) {
			DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Endereco", parceiroVO.asBigDecimal("CODEND"));
			if(StringUtils.isNotEmpty(enderecoVO.asString("TIPO"))) {
				endereco+=enderecoVO.asString("TIPO");
				endereco+=" ";
			}
			endereco+=enderecoVO.asString("NOMEEND");
		}
		
		if(parceiroVO.asBigDecimal("CODBAI") != null) {
			DynamicVO bairroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Bairro", parceiroVO.asBigDecimal("CODBAI"));
			bairro = bairroVO.asString("NOMEBAI");
		}
		
		if(StringUtils.isNotEmpty(endereco)) {
			xmlBody.append("            <tms:Endereco>").append(escapeXml(StringUtils.replaceAccentuatedChars(endereco).trim())).append("</tms:Endereco>"); 
		} else {
			xmlBody.append("            <tms:Endereco i:nil=\"true\"/>");
		} 
		String nroEndereco = StringUtils.replaceAccentuatedChars(StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));
		// Only digits are accepted for the address number. An empty NUMEND becomes "" first, so
		// whether it passes depends on StringUtils.isNumeric for "". The message asks users to
		// enter 0 when there is no number.
		if(!StringUtils.isNumeric(nroEndereco)) {
			throw new Exception(String.format("Campo Número do Endereço do Parceiro %s-%s deve possuir apenas números. Caso não tenha número, informar 0.",
					parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}
		xmlBody.append("            <tms:NumeroEndereco>").append(escapeXml(nroEndereco)).append("</tms:NumeroEndereco>"); 
		if(StringUtils.isNotEmpty(parceiroVO.asString("COMPLEMENTO"))) { 
			xmlBody.append("            <tms:EnderecoComplemento>").append(escapeXml(StringUtils.replaceAccentuatedChars(parceiroVO.asString("COMPLEMENTO")).trim())).append("</tms:EnderecoComplemento>");
		} else {
			xmlBody.append("            <tms:EnderecoComplemento i:nil=\"true\"/>");
		}  
		if(StringUtils.isNotEmpty(parceiroVO.asString("CEP"))) {
			xmlBody.append("            <tms:CEP>").append(StringUtils.getNullAsEmpty(escapeXml(parceiroVO.asString("CEP")))).append("</tms:CEP>");
		} else {
			xmlBody.append("            <tms:CEP i:nil=\"true\"/>");
		}	
		if(StringUtils.isNotEmpty(bairro)) {
			// The district name is cut to its first 30 characters after accents are replaced and
			// it is trimmed.
			xmlBody.append("            <tms:Bairro>").append(escapeXml(StringUtils.left(StringUtils.replaceAccentuatedChars(bairro).trim(),30))).append("</tms:Bairro>");
		} else {
			xmlBody.append("            <tms:Bairro i:nil=\"true\"/>");
		}
		if(parceiroVO.asBigDecimal("CODCID") == null) {
			throw new Exception(String.format("Não foi informado a Cidade para o Parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}
		// The municipality code from the linked city (Cidade.CODMUNFIS) is what is sent as the
		// IBGE code, so both the city and that field must be filled.
		if(parceiroVO.asBigDecimal("Cidade.CODMUNFIS") == null) {
			throw new Exception(String.format("Não foi informado o campo 'Mun. domicílio fiscal' para a Cidade %s-%s", parceiroVO.asBigDecimal("CODCID"), parceiroVO.asString("Cidade.NOMECID")));
		}
		xmlBody.append("            <tms:CodigoIBGEMunicipio>").append(parceiroVO.asBigDecimal("Cidade.CODMUNFIS")).append("</tms:CodigoIBGEMunicipio>");
		
		BigDecimal codBanco = null;
		String agencia = null;
		String digitoAgencia = null;
		String conta = null;
		String digitoConta = null;
		String tipoConta = null;
		
		// Only the first bank-account option found is used. If the advance payee type is "3", the
		// balance account is never looked at. With no charter record, or neither type "3", every
		// bank element is sent as nil.
		if(afretamentoVO!=null) {
			if("3".equals(afretamentoVO.asString("TIPOFAVORECIDOADIANT"))) { // conta bancária
				// A stored account sequence takes precedence. The account is looked up by the
				// composite key (driver partner code, sequence), so it must belong to the driver,
				// not the carrier.
				if(afretamentoVO.asBigDecimal("SEQCONTAADIANT")!=null) {
					DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsContasParceiro", new Object[] {parceiroVO.asBigDecimal("CODPARC"), afretamentoVO.asBigDecimal("SEQCONTAADIANT")});
					codBanco = contaVO.asBigDecimal("CODBCO");
					agencia = contaVO.asString("AGENCIA");
					digitoAgencia = contaVO.asString("DIGITOAGENCIA");
					conta = contaVO.asString("CONTA");
					digitoConta = contaVO.asString("DIGITOCONTA");
					tipoConta = contaVO.asString("TIPOCONTA");
				} else {
					// Without a stored account, the manual bank fields on the charter are
					// required. Checking them before reading means a missing agency can't reach
					// the substring below as null.
					if(StringUtils.isEmpty(afretamentoVO.asBigDecimal("CODBCOADIANT"))) {
						throw new Exception("Não foi informado o banco para pagar o adiantamento.");
					}
					if(StringUtils.isEmpty(afretamentoVO.asString("AGENCIAADIANT"))) {
						throw new Exception("Não foi informado a agência para pagar o adiantamento.");
					}
					if(StringUtils.isEmpty(afretamentoVO.asString("CONTAADIANT"))) {
						throw new Exception("Não foi informado a conta para pagar o adiantamento.");
					}
					if(StringUtils.isEmpty(afretamentoVO.asString("TIPOCONTAADIANT"))) {
						throw new Exception("Não foi informado o tipo da conta para pagar o adiantamento.");
					}
					codBanco = afretamentoVO.asBigDecimal("CODBCOADIANT");
					agencia = afretamentoVO.asString("AGENCIAADIANT");
					// The last character of the agency field is taken as its check digit and the
					// rest as the agency, e.g. "12345" gives agency "1234" and digit "5". A
					// one-character value leaves an empty agency, which is then sent as nil.
					digitoAgencia = agencia.substring(agencia.length()-1);
					agencia = agencia.substring(0, agencia.length()-1);
					conta = afretamentoVO.asString("CONTAADIANT");
					digitoConta = afretamentoVO.asString("DIGITOCONTAADIANT");
					tipoConta = afretamentoVO.asString("TIPOCONTAADIANT");				
				}
			} else if ("3".equals(afretamentoVO.asString("TIPOFAVORECIDOSALDO"))) {// conta bancária
				if(afretamentoVO.asBigDecimal("SEQCONTASALDO")!=null) {
					DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsContasParceiro", new Object[] {parceiroVO.asBigDecimal("CODPARC"), afretamentoVO.asBigDecimal("SEQCONTASALDO")});
					codBanco = contaVO.asBigDecimal("CODBCO");
					agencia = contaVO.asString("AGENCIA");
					digitoAgencia = contaVO.asString("DIGITOAGENCIA");
					conta = contaVO.asString("CONTA");
					digitoConta = contaVO.asString("DIGITOCONTA");
					tipoConta = contaVO.asString("TIPOCONTA");
				} else {
					if(StringUtils.isEmpty(afretamentoVO.asBigDecimal("CODBCOSALDO"))) {
						throw new Exception("Não foi informado o banco para pagar o saldo.");
					}
					if(StringUtils.isEmpty(afretamentoVO.asString("AGENCIASALDO"))) {
						throw new Exception("Não foi informado a agência para pagar o saldo.");
					}
					if(StringUtils.isEmpty(afretamentoVO.asString("CONTASALDO"))) {
						throw new Exception("Não foi informado a conta para pagar o saldo.");
					}
					if(StringUtils.isEmpty(afretamentoVO.asString("TIPOCONTASALDO"))) {
						throw new Exception("Não foi informado o tipo da conta para pagar o saldo.");
					}
					codBanco = afretamentoVO.asBigDecimal("CODBCOSALDO");
					agencia = afretamentoVO.asString("AGENCIASALDO");
					digitoAgencia = agencia.substring(agencia.length()-1);
					agencia = agencia.substring(0, agencia.length()-1);
					conta = afretamentoVO.asString("CONTASALDO");
					digitoConta = afretamentoVO.asString("DIGITOCONTASALDO");
					tipoConta = afretamentoVO.asString("TIPOCONTASALDO");				
				}
			} 
		}

		if(StringUtils.isEmpty(codBanco)) {
			xmlBody.append("            <tms:CodigoBanco i:nil=\"true\"/>");
		}else {
			xmlBody.append("            <tms:CodigoBanco>").append(StringUtils.getNullAsEmpty(codBanco)).append("</tms:CodigoBanco>");
		}
		if(StringUtils.isEmpty(agencia)) {
			xmlBody.append("            <tms:CodigoAgencia i:nil=\"true\"/>");
		}else {
			xmlBody.append("            <tms:CodigoAgencia>").append(StringUtils.getNullAsEmpty(escapeXml(agencia))).append("</tms:CodigoAgencia>");
		}
		if(StringUtils.isEmpty(digitoAgencia)) {
			xmlBody.append("            <tms:DigitoAgencia i:nil=\"true\"/>");
		}else {
			xmlBody.append("            <tms:DigitoAgencia>").append(StringUtils.getNullAsEmpty(escapeXml(digitoAgencia))).append("</tms:DigitoAgencia>");
		}
		if(StringUtils.isEmpty(conta)) {
			xmlBody.append("            <tms:ContaCorrente i:nil=\"true\"/>");
		}else {
			xmlBody.append("            <tms:ContaCorrente>").append(StringUtils.getNullAsEmpty(escapeXml(conta))).append("</tms:ContaCorrente>");
		}
		if(StringUtils.isEmpty(digitoConta)) {
			xmlBody.append("            <tms:DigitoContaCorrente i:nil=\"true\"/>");
		}else {
			xmlBody.append("            <tms:DigitoContaCorrente>").append(StringUtils.getNullAsEmpty(escapeXml(digitoConta))).append("</tms:DigitoContaCorrente>");
		}		
		if(StringUtils.isEmpty(tipoConta)) {
			xmlBody.append("            <tms:FlagContaPoupanca i:nil=\"true\"/>");
		}else {
			// P = Conta Poupança
			xmlBody.append("            <tms:FlagContaPoupanca>").append("P".equals(StringUtils.getNullAsEmpty(tipoConta))).append("</tms:FlagContaPoupanca>");
		}
		xmlBody.append("            <tms:VariacaoContaPoupanca i:nil=\"true\"/>");
		// Active is true only for exactly "S"; null or any other value sends false.
		xmlBody.append("            <tms:Ativo>").append("S".equals(parceiroVO.asString("ATIVO"))).append("</tms:Ativo>");
		xmlBody.append("         </tms:motorista>");
		xmlBody.append("      </tms:CadastrarAtualizarMotorista>");
		xmlBody.append("   </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");

		// AMBIENTETARGET "P" selects the production URL. Any other value, including null, goes to
		// the homologation endpoint.
		String responseSoap= post("P".equals(configVO.asString("AMBIENTETARGET"))?URL_PRODUCAO:URL_HOMOLOGACAO, "CadastrarAtualizarMotorista", xmlBody.toString());

		Document docResponse = null;
		try {
			// A response that is not parseable XML is wrapped in a RuntimeException, keeping the
			// cause, rather than a checked Exception.
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}
		Element rootResponse = docResponse.getRootElement();

		// A non-empty MensagemErro inside the result is treated as failure even when the HTTP call
		// succeeded. Its text becomes the exception message.
		String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CadastrarAtualizarMotoristaResponse//CadastrarAtualizarMotoristaResult//Erro//MensagemErro");
		if (StringUtils.isNotEmpty(msgErro)) {
			throw new Exception(new String(msgErro.getBytes("UTF-8"), "UTF-8"));
		}
		
		return responseSoap;
	}

	/**
	 * Escapes the five XML special characters so field values cannot break the SOAP envelope. "&"
	 * must be replaced first, or the "&" inside the later entities would be escaped again ("<"
	 * would become "&amp;lt;"). A null input returns null, and StringBuilder.append then writes
	 * the text "null".
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}

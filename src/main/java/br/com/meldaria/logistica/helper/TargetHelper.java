package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Each instance holds its own date formatters, entity facade and configuration record.
 * mostrarInfoLog is the only static state, so it reflects the configuration passed to the most
 * recent constructor call, for every instance.
 */
public class TargetHelper {

    /**
     * Request methods use this endpoint when AMBIENTETARGET is anything other than "P". They all
     * pick between this URL and URL_PRODUCAO with the same equality test.
     */
    public static String URL_HOMOLOGACAO = "https://dev.transportesbra.com.br/frete/TMS/FreteService.svc";
    public static String URL_PRODUCAO = "https://www.transportesbra.com.br/frete/TMS/FreteService.svc";
	/**
	 * The annulment endpoints form a separate pair, and anularOperacao is the only method that
	 * reads them. It also passes its own SOAPAction prefix to post, instead of the default used by
	 * the other calls.
	 */
	public static String URL_HOMOLOGACAO_ANULACAO = "https://dev.transportesbra.com.br/targetservices/target/tms/TMSService.svc/soap";
	public static String URL_PRODUCAO_ANULACAO = "https://www.transportesbra.com.br/targetservices/target/tms/TMSService.svc/soap";


    /**
     * These are values of the tipoPagamento argument of comprarPedagioAvulso. Only
     * TIPO_CARTAO_TARGET is compared there, and it decides whether the voucher card number is
     * written into the request.
     */
    public static String TIPO_CARTAO_TAG_SEMPRAR = "2";
    public static String TIPO_CARTAO_TARGET = "1";

    /**
     * Written to TmsPagamentoAfretamento.TIPO for the second payment record, which is created when
     * the declaration reply carries a toll purchase id.
     */
    public static String VALE_PEDAGIO_TARGET = "VPT";
    
    private static final int TIMEOUT_CONNECTION = 30000;
    
    /**
     * Controls the request and response console output inside post. The constructor sets it from
     * IMPXMLLOGTARGET, and because it is static it is shared by all instances.
     */
    private static boolean mostrarInfoLog = true;
    
    /**
     * SimpleDateFormat is not thread-safe, so each TargetHelper holds its own instances.
     */
    private final SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * SimpleDateFormat is not thread-safe, so each TargetHelper holds its own instance.
	 */
	private final SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    /**
     * Facade obtained once in the constructor and used by most instance methods and by their
     * anonymous transaction blocks. cadastrarAtualizarOperacaoTransporte declares a local facade
     * of the same name that hides this field.
     */
    private EntityFacade dwfEntityFacade;

    /**
     * Configuration record passed to the constructor. It holds USUARIOTARGET, SENHATARGET,
     * AMBIENTETARGET, IMPXMLLOGTARGET and the write-off settings read by baixarFinanceiro.
     * pagarParcela, cancelarContrato and the operation-issuing method reload configuration record
     * 1 into a local variable for their own requests.
     */
    private DynamicVO configVO;
    
    private static final String PROPRIETARIO_CARGA_REMETENTE = "1";
    private static final String PROPRIETARIO_CARGA_DESTINATARIO = "2";

    /**
     * These codes match the literal mapping of FORMAPGTOPEDAGIO in
     * cadastrarAtualizarOperacaoTransporte: TG maps to 1, S to 2, R to 5, and any other value to
     * 4.
     */
    private static final String FORMA_PAGAMENTO_PEDAGIO_TARGET = "1";
    private static final String FORMA_PAGAMENTO_PEDAGIO_VIAFACIL_SEMPARAR = "2";
    private static final String FORMA_PAGAMENTO_PEDAGIO_NENHUM = "4";    
    private static final String FORMA_PAGAMENTO_PEDAGIO_VELOE = "5";
	
    /**
     * These letters match the literals compared with FORMAPGTOADIANT and FORMAPGTOSALDO: "C" sends
     * a card parcel and "D" sends a deposit with bank data.
     */
    public static final String CARTAO = "C";
    public static final String DEPOSITO = "D";
    
    private static final String FAVORECIDO_MOTORISTA = "3";
    private static final String FAVORECIDO_CONTRATADO = "1";
    
    /**
     * Stores the configuration and fetches the facade; it makes no network call. Building a helper
     * whose IMPXMLLOGTARGET is not "S" turns off post logging for every existing instance too,
     * because the flag is static.
     */
    public TargetHelper(DynamicVO configVO) {
    	mostrarInfoLog = "S".equals(configVO.asString("IMPXMLLOGTARGET"));
    	this.configVO = configVO;
    	this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
 	}
    
    /**
     * Registers or updates the trip's ANTT owner (CODPARCPROPANTT) as carrier on the remote
     * service and returns the raw SOAP reply. Validation is interleaved with envelope building, so
     * the first missing field throws a user-facing message and nothing is posted. TIPPESSOA "F"
     * selects the individual layout (name, RG, licence); any other value selects the company
     * layout (razão social, state registration, first active contact). Bank data are taken from
     * afretamentoVO only when the advance payee type, or failing that the balance payee type, is
     * "1".
     */
    public String cadastrarAtualizarTransportador(DynamicVO ordemCargaVO, DynamicVO afretamentoVO ) throws Exception{
    	
    	// The owner id is the key of the partner record that supplies every carrier field below,
    	// so without it there is nothing to describe.
    	if(ordemCargaVO.asBigDecimal("CODPARCPROPANTT") == null){
    		throw new Exception("Viagem não possui Proprietário ANTT informado.");
    	}
    	
		// Address, district and city values are all read from this record. Paths such as
		// Cidade.CODMUNFIS read the linked city through the same VO.
		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
    	
		// DTNASC feeds DataNascimento in the individual layout and DataInscricao in the company
		// layout, so both layouts need it.
		if(parceiroVO.asTimestamp("DTNASC") == null){
			throw new Exception(String.format("Parceiro %s não possui Data de Nascimento/Fundação informada.", parceiroVO.asBigDecimal("CODPARC")));
		}
		
		// The envelope is built up as one string. post then sends it byte for byte as UTF-8 with a
		// matching Content-Length.
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        xmlBody.append("   <soapenv:Header/>");
        xmlBody.append("   <soapenv:Body>");
        xmlBody.append("      <tms:CadastrarAtualizarTransportador>");
        xmlBody.append("         <tms:auth>");
        // Credentials are inserted directly from the configuration. post replaces the Senha
        // element with asterisks before printing the request.
        xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
        xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
        xmlBody.append("            <tms:Token i:nil=\"true\"/>");
        xmlBody.append("         </tms:auth>");
        xmlBody.append("         <tms:transportador>");
        // Every registration request in this class (carrier, driver, operation, participant) sends
        // Instrucao 1.
        xmlBody.append("            <tms:Instrucao>1</tms:Instrucao>");
        // This check runs after the envelope head has already been appended. Throwing here simply
        // discards the partial builder.
        if(StringUtils.isEmpty(parceiroVO.asString("RNTRC"))){
        	throw new Exception(String.format("Parceiro %s não possui o campo RNTRC informado.", parceiroVO.asBigDecimal("CODPARC")));
        }
        xmlBody.append("            <tms:RNTRC>").append(parceiroVO.asString("RNTRC")).append("</tms:RNTRC>");
        xmlBody.append("            <tms:CPFCNPJ>").append(parceiroVO.asString("CGC_CPF")).append("</tms:CPFCNPJ>");
        
        // Only TIPPESSOA "F" selects the individual layout; null or any other letter falls to the
        // company layout below.
        if("F".equals(parceiroVO.asString("TIPPESSOA"))){
        	// Name split example: "JOAO DA SILVA" gives Nome "JOAO" and Sobrenome "DA SILVA". A
        	// single word leaves sobrenome null, which then passes through getNullAsEmpty. A name
        	// that starts with a space is not split, because indexOf must be greater than zero.
        	String nome = StringUtils.replaceAccentuatedChars(StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC")));
        	String primeiroNome = nome;
        	String sobrenome = null;
        	if(nome.indexOf(" ") > 0){
        		primeiroNome = nome.substring(0, nome.indexOf(" "));
        		sobrenome = nome.substring(nome.indexOf(" ") + 1);
        	}	
    	    
			// The complement record holds licence and birthplace data. The three checks run in
			// order, so only the first missing item is reported.
			DynamicVO complementoVO = parceiroVO.asDymamicVO("ComplementoParc");
			
			if(complementoVO == null){
				throw new Exception(String.format("Dados complementares do parceiro %s não cadastrados. Preencha os campos CNH, Naturalidade", parceiroVO.asBigDecimal("CODPARC")));
			} else if(complementoVO.asTimestamp("VENCIMENTOCNH") == null){
				throw new Exception(String.format("Parceiro %s-%s não possui a data de vencimento da CNH informada.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
			} else if(StringUtils.isEmpty(parceiroVO.asString("IDENTINSCESTAD"))){
				throw new Exception(String.format("Parceiro %s-%s não possui número do RG Informado.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
			}
			
			// RG is trimmed before the numeric test, so leading or trailing spaces do not cause a
			// rejection. A value that StringUtils.isNumeric rejects stops the registration.
			String nroRG = parceiroVO.asString("IDENTINSCESTAD").trim();
			
			if(!StringUtils.isNumeric(nroRG)){
				throw new Exception(String.format("Campo Número Identidade do Parceiro %s-%s deve possuir apenas números.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
			}
			
			xmlBody.append("            <tms:Nome>").append(primeiroNome).append("</tms:Nome>");
	        xmlBody.append("            <tms:Sobrenome>").append(StringUtils.getNullAsEmpty(sobrenome)).append("</tms:Sobrenome>");
	        xmlBody.append("            <tms:RazaoSocial i:nil=\"true\"/>");
	        // Dates go through the instance yyyy-MM-dd formatter, so the time of day is dropped.
	        xmlBody.append("            <tms:DataNascimento>").append(yyyyMMdd.format(parceiroVO.asTimestamp("DTNASC"))).append("</tms:DataNascimento>");
	        xmlBody.append("            <tms:RG>").append(nroRG).append("</tms:RG>");
	        xmlBody.append("            <tms:OrgaoEmissorRg>").append(StringUtils.getNullAsEmpty(parceiroVO.asString("EMISSORRG"))).append("</tms:OrgaoEmissorRg>");
	        xmlBody.append("            <tms:CNH>").append(StringUtils.getNullAsEmpty(complementoVO.asString("NROCNH"))).append("</tms:CNH>");
	        xmlBody.append("            <tms:TipoCNH>").append(StringUtils.getNullAsEmpty(complementoVO.asString("CATEGORIACNH"))).append("</tms:TipoCNH>");
	        xmlBody.append("            <tms:DataValidadeCNH>").append(yyyyMMdd.format(complementoVO.asTimestamp("VENCIMENTOCNH"))).append("</tms:DataValidadeCNH>");
	        // An empty or null SEXO is sent as "N". The driver request handles this differently:
	        // only null falls back, and to "M".
	        xmlBody.append("            <tms:Sexo>").append(StringUtils.isEmpty(parceiroVO.asString("SEXO")) ? "N" : parceiroVO.asString("SEXO")).append("</tms:Sexo>");
	        // A zero asInt value is treated as no birthplace and sent as nil. Otherwise
	        // getNomeCidade turns the city id into its name, and the same pattern turns the
	        // nationality code into a country name.
	        if(complementoVO.asInt("NATURALIDADE") != 0){
	        	xmlBody.append("            <tms:Naturalidade>").append(TargetHelper.getNomeCidade(complementoVO.asBigDecimal("NATURALIDADE"))).append("</tms:Naturalidade>");
	        } else {
	        	xmlBody.append("            <tms:Naturalidade i:nil=\"true\"/>");
	        }
	        if(complementoVO.asInt("NACIONALIDADE") != 0){
	        	xmlBody.append("            <tms:Nacionalidade>").append(TargetHelper.getNomePais(complementoVO.asBigDecimal("NACIONALIDADE"))).append("</tms:Nacionalidade>");
	        } else {
	        	xmlBody.append("            <tms:Nacionalidade i:nil=\"true\"/>");
	        }
	        
	        // These fields belong only to companies, so they are sent as explicit nil elements in
	        // the individual layout.
	        xmlBody.append("            <tms:InscricaoEstadual i:nil=\"true\"/>");
	        xmlBody.append("            <tms:InscricaoMunicipal i:nil=\"true\"/>");
	        xmlBody.append("            <tms:NomeFantasia i:nil=\"true\"/>");
	        xmlBody.append("            <tms:DataInscricao i:nil=\"true\"/>");
        } else {
        	// Company layout: every individual-only field is nil, the partner name goes to
        	// NomeFantasia and the legal name goes to RazaoSocial.
        	xmlBody.append("            <tms:Nome i:nil=\"true\"/>");
	        xmlBody.append("            <tms:Sobrenome i:nil=\"true\"/>");
	        xmlBody.append("            <tms:RazaoSocial>").append(escapeXml(StringUtils.replaceAccentuatedChars(StringUtils.getNullAsEmpty(parceiroVO.asString("RAZAOSOCIAL"))))).append("</tms:RazaoSocial>");
	        xmlBody.append("            <tms:DataNascimento i:nil=\"true\"/>");
	        xmlBody.append("            <tms:RG i:nil=\"true\"/>");
	        xmlBody.append("            <tms:OrgaoEmissorRg i:nil=\"true\"/>");
	        xmlBody.append("            <tms:CNH i:nil=\"true\"/>");
	        xmlBody.append("            <tms:TipoCNH i:nil=\"true\"/>");
	        xmlBody.append("            <tms:DataValidadeCNH i:nil=\"true\"/>");
	        xmlBody.append("            <tms:Sexo i:nil=\"true\"/>");
	        xmlBody.append("            <tms:Naturalidade i:nil=\"true\"/>");
	        xmlBody.append("            <tms:Nacionalidade i:nil=\"true\"/>");
	        
	        // IDENTINSCESTAD holds the RG for individuals and the state registration for
	        // companies, so the same column fills a different tag in each branch.
	        if(StringUtils.isNotEmpty(parceiroVO.asString("IDENTINSCESTAD"))){
	        	xmlBody.append("            <tms:InscricaoEstadual>").append(parceiroVO.asString("IDENTINSCESTAD")).append("</tms:InscricaoEstadual>");
	        } else {
	        	xmlBody.append("            <tms:InscricaoEstadual i:nil=\"true\"/>");
	        }
	        
	        xmlBody.append("            <tms:InscricaoMunicipal i:nil=\"true\"/>");
	        xmlBody.append("            <tms:NomeFantasia>").append(escapeXml(StringUtils.replaceAccentuatedChars(StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC"))))).append("</tms:NomeFantasia>");
	        // For companies, DTNASC is treated as the foundation date and sent as DataInscricao.
	        xmlBody.append("            <tms:DataInscricao>").append(yyyyMMdd.format(parceiroVO.asTimestamp("DTNASC"))).append("</tms:DataInscricao>");
        }
        
        xmlBody.append("            <tms:IdDmAtividadeEconomica i:nil=\"true\"/>");
        
        // The address text is TIPO, a space, then NOMEEND: "RUA" and "DAS FLORES" give "RUA DAS
        // FLORES". Without CODEND it stays empty, and an empty Endereco element is sent.
        String endereco = "";
        String bairro = "";
        
        if(parceiroVO.asBigDecimal("CODEND") != null){
        	DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Endereco", parceiroVO.asBigDecimal("CODEND"));
        	if(StringUtils.isNotEmpty(enderecoVO.asString("TIPO"))){
        		endereco += enderecoVO.asString("TIPO");
        		endereco += " ";
        	}
        	endereco += enderecoVO.asString("NOMEEND");
        }
        
        if(parceiroVO.asBigDecimal("CODBAI") != null){
        	DynamicVO bairroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Bairro", parceiroVO.asBigDecimal("CODBAI"));
        	bairro = bairroVO.asString("NOMEBAI");
        }
        
        xmlBody.append("            <tms:Endereco>").append(escapeXml(StringUtils.replaceAccentuatedChars(endereco))).append("</tms:Endereco>");
        
        // NUMEND must pass StringUtils.isNumeric after accent replacement. The error text tells
        // users to enter 0 when there is no street number.
        String nroEndereco = StringUtils.replaceAccentuatedChars(StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));
        
        if(!StringUtils.isNumeric(nroEndereco)){
        	throw new Exception(String.format("Campo Número do Endereço do Parceiro %s-%s deve possuir apenas números. Caso não tenha número, informar 0.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
        
        xmlBody.append("            <tms:NumeroEndereco>").append(nroEndereco).append("</tms:NumeroEndereco>");
        if(StringUtils.isNotEmpty(parceiroVO.asString("COMPLEMENTO"))){
        	xmlBody.append("            <tms:EnderecoComplemento>").append(escapeXml(StringUtils.replaceAccentuatedChars(parceiroVO.asString("COMPLEMENTO")))).append("</tms:EnderecoComplemento>");
        } else {
        	xmlBody.append("            <tms:EnderecoComplemento i:nil=\"true\"/>");
        }
        // The district name passes through StringUtils.left with a limit of 30 before it is
        // written.
        xmlBody.append("            <tms:Bairro>").append(StringUtils.left(StringUtils.replaceAccentuatedChars(bairro), 30)).append("</tms:Bairro>");
        xmlBody.append("            <tms:CEP>").append(StringUtils.getNullAsEmpty(parceiroVO.asString("CEP"))).append("</tms:CEP>");
        
        // City and fiscal municipality code are both required. CODMUNFIS is what goes out as
        // CodigoIBGEMunicipio.
        if(parceiroVO.asBigDecimal("CODCID") == null){
        	throw new Exception(String.format("Não foi informado a Cidade para o Parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        } else if(parceiroVO.asBigDecimal("Cidade.CODMUNFIS") == null){
        	throw new Exception(String.format("Não foi informado o campo 'Mun. domicílio fiscal' para a Cidade %s-%s", parceiroVO.asBigDecimal("CODCID"), parceiroVO.asString("Cidade.NOMECID")));
        }
        
        xmlBody.append("            <tms:CodigoIBGEMunicipio>").append(parceiroVO.asBigDecimal("Cidade.CODMUNFIS")).append("</tms:CodigoIBGEMunicipio>");
        // IdentificadorEndereco is always the fixed literal NA.
        xmlBody.append("            <tms:IdentificadorEndereco>NA</tms:IdentificadorEndereco>");
        
        // Only digits survive the replaceAll: "(11) 3456-7890" becomes "1134567890". For the
        // carrier, landline, mobile (read from FAX) and e-mail are all mandatory, whereas the
        // driver request sends nil for them.
        if(StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))){
        	xmlBody.append("            <tms:TelefoneFixo>").append(parceiroVO.asString("TELEFONE").replaceAll("[^\\d]", "")).append("</tms:TelefoneFixo>");
        } else {
        	throw new Exception(String.format("Número do telefone deve ser informado para o parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
        
        if(StringUtils.isNotEmpty(parceiroVO.asString("FAX"))){
        	xmlBody.append("            <tms:TelefoneCelular>").append(parceiroVO.asString("FAX").replaceAll("[^\\d]", "")).append("</tms:TelefoneCelular>");
        } else {
        	throw new Exception(String.format("Número do celular deve ser informado para o parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
        
        // Marital status is always 0, as in the driver request.
        xmlBody.append("            <tms:EstadoCivil>0</tms:EstadoCivil>");
        
        if(StringUtils.isNotEmpty(parceiroVO.asString("EMAIL"))){
        	xmlBody.append("            <tms:Email>").append(escapeXml(parceiroVO.asString("EMAIL").trim())).append("</tms:Email>");
        } else {
        	throw new Exception(String.format("Email deve ser informado para o parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
        
        xmlBody.append("            <tms:Usuario i:nil=\"true\"/>");
                
        // Bank fields start null and are sent as nil when afretamentoVO is null or neither payee
        // type equals "1".
        BigDecimal codBanco = null;
        String agencia = null;
        String digitoAgencia = null;
        String conta = null;
        String digitoConta = null;
        String tipoConta = null;
        
        // The advance wins: the balance account is looked at only when TIPOFAVORECIDOADIANT is not
        // "1".
        if(afretamentoVO != null){
        	if("1".equals(afretamentoVO.asString("TIPOFAVORECIDOADIANT"))){
        		// With SEQCONTAADIANT set, the account comes from TmsContasParceiro, keyed by
        		// partner and sequence, with separate agency and account digits. Otherwise the raw
        		// advance fields on the charter are validated and used.
        		if(afretamentoVO.asBigDecimal("SEQCONTAADIANT") != null){
        			DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsContasParceiro", new Object[] { parceiroVO.asBigDecimal("CODPARC"), afretamentoVO.asBigDecimal("SEQCONTAADIANT") });
        			codBanco = contaVO.asBigDecimal("CODBCO");
        			agencia = contaVO.asString("AGENCIA");
        			digitoAgencia = contaVO.asString("DIGITOAGENCIA");
        			conta = contaVO.asString("CONTA");
        			digitoConta = contaVO.asString("DIGITOCONTA");
        			tipoConta = contaVO.asString("TIPOCONTA");        			
        		} else {
        			if(StringUtils.isEmpty(afretamentoVO.asBigDecimal("CODBCOADIANT"))){
                		throw new Exception("Não foi informado o banco para pagar o adiantamento.");
                	} else if(StringUtils.isEmpty(afretamentoVO.asString("AGENCIAADIANT"))){
                		throw new Exception("Não foi informado a agência para pagar o adiantamento.");
                	} else if(StringUtils.isEmpty(afretamentoVO.asString("CONTAADIANT"))){
                		throw new Exception("Não foi informado a conta para pagar o adiantamento.");
                	} else if(StringUtils.isEmpty(afretamentoVO.asString("TIPOCONTAADIANT"))){
                		throw new Exception("Não foi informado o tipo da conta para pagar o adiantamento.");
                	}
                	codBanco = afretamentoVO.asBigDecimal("CODBCOADIANT");
        			agencia = afretamentoVO.asString("AGENCIAADIANT");
        			// O último caractere da agência é o dígito verificador
        			digitoAgencia = agencia.substring(agencia.length() - 1);
        			// Example: AGENCIAADIANT "12345" gives digit "5" and agency "1234". A
        			// one-character agency leaves an empty agency, which is then sent as nil.
        			agencia = agencia.substring(0, agencia.length() - 1);
        			conta = afretamentoVO.asString("CONTAADIANT");
        			digitoConta = afretamentoVO.asString("DIGITOCONTAADIANT");
        			tipoConta = afretamentoVO.asString("TIPOCONTAADIANT");                    		
        		}
        	} else if("1".equals(afretamentoVO.asString("TIPOFAVORECIDOSALDO"))){
        		// Balance branch, taken only when the advance payee is not "1". It mirrors the
        		// advance branch with the SALDO columns.
        		if(afretamentoVO.asBigDecimal("SEQCONTASALDO") != null){
        			DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsContasParceiro", new Object[] { parceiroVO.asBigDecimal("CODPARC"), afretamentoVO.asBigDecimal("SEQCONTASALDO") });
        			codBanco = contaVO.asBigDecimal("CODBCO");
        			agencia = contaVO.asString("AGENCIA");
        			digitoAgencia = contaVO.asString("DIGITOAGENCIA");
        			conta = contaVO.asString("CONTA");
        			digitoConta = contaVO.asString("DIGITOCONTA");
        			tipoConta = contaVO.asString("TIPOCONTA");        			
        		} else {
        			if(StringUtils.isEmpty(afretamentoVO.asBigDecimal("CODBCOSALDO"))){
                		throw new Exception("Não foi informado o banco para pagar o saldo.");
                	} else if(StringUtils.isEmpty(afretamentoVO.asString("AGENCIASALDO"))){
                		throw new Exception("Não foi informado a agência para pagar o saldo.");
                	} else if(StringUtils.isEmpty(afretamentoVO.asString("CONTASALDO"))){
                		throw new Exception("Não foi informado a conta para pagar o saldo.");
                	} else if(StringUtils.isEmpty(afretamentoVO.asString("TIPOCONTASALDO"))){
                		throw new Exception("Não foi informado o tipo da conta para pagar o saldo.");
                	}
                	codBanco = afretamentoVO.asBigDecimal("CODBCOSALDO");
        			agencia = afretamentoVO.asString("AGENCIASALDO");
        			// The same split as the advance applies: the last character of AGENCIASALDO
        			// becomes the agency digit.
        			digitoAgencia = agencia.substring(agencia.length() - 1);
        			agencia = agencia.substring(0, agencia.length() - 1);
        			conta = afretamentoVO.asString("CONTASALDO");
        			digitoConta = afretamentoVO.asString("DIGITOCONTASALDO");
        			tipoConta = afretamentoVO.asString("TIPOCONTASALDO");                    		
        		}
        	}	
        }
    	
    	    	        
        // Each bank field is written with its value when non-empty, otherwise as an explicit nil
        // element, so the element count stays constant.
        if(StringUtils.isEmpty(codBanco)){
        	xmlBody.append("            <tms:CodigoBanco i:nil=\"true\"/>");
        } else {
        	xmlBody.append("            <tms:CodigoBanco>").append(StringUtils.getNullAsEmpty(codBanco)).append("</tms:CodigoBanco>");
        }
        
        if(StringUtils.isEmpty(agencia)){
        	xmlBody.append("            <tms:CodigoAgencia i:nil=\"true\"/>");
        } else {
        	xmlBody.append("            <tms:CodigoAgencia>").append(StringUtils.getNullAsEmpty(agencia)).append("</tms:CodigoAgencia>");
        }
        
        if(StringUtils.isEmpty(digitoAgencia)){
        	xmlBody.append("            <tms:DigitoAgencia i:nil=\"true\"/>");
        } else {
        	xmlBody.append("            <tms:DigitoAgencia>").append(StringUtils.getNullAsEmpty(digitoAgencia)).append("</tms:DigitoAgencia>");
        }
        
        if(StringUtils.isEmpty(conta)){
        	xmlBody.append("            <tms:ContaCorrente i:nil=\"true\"/>");
        } else {
        	xmlBody.append("            <tms:ContaCorrente>").append(StringUtils.getNullAsEmpty(conta)).append("</tms:ContaCorrente>");
        }
        
        if(StringUtils.isEmpty(digitoConta)){
        	xmlBody.append("            <tms:DigitoContaCorrente i:nil=\"true\"/>");
        } else {
        	xmlBody.append("            <tms:DigitoContaCorrente>").append(StringUtils.getNullAsEmpty(digitoConta)).append("</tms:DigitoContaCorrente>");
        }
        
        if(StringUtils.isEmpty(tipoConta)){
        	xmlBody.append("            <tms:FlagContaPoupanca i:nil=\"true\"/>");
        } else {
        	// FlagContaPoupanca carries the text of a boolean: "true" when TIPOCONTA is "P", and
        	// "false" for any other non-empty type.
        	xmlBody.append("            <tms:FlagContaPoupanca>").append("P".equals(StringUtils.getNullAsEmpty(tipoConta))).append("</tms:FlagContaPoupanca>");
        }        
        
        xmlBody.append("            <tms:VariacaoContaPoupanca i:nil=\"true\"/>");
        
        // Contact block: all nil for individuals. Companies need an active contact with name,
        // landline, mobile and e-mail; cargo, CPF and birth date are optional.
        if("F".equals(parceiroVO.asString("TIPPESSOA"))){
        	xmlBody.append("            <tms:NomeContato i:nil=\"true\"/>");
	        xmlBody.append("            <tms:CargoContato i:nil=\"true\"/>");
	        xmlBody.append("            <tms:CPFCNPJContato i:nil=\"true\"/>");
	        xmlBody.append("            <tms:TelefoneFixoContato i:nil=\"true\"/>");
	        xmlBody.append("            <tms:TelefoneCelularContato i:nil=\"true\"/>");
	        xmlBody.append("            <tms:EmailContato i:nil=\"true\"/>");
	        xmlBody.append("            <tms:DataNascimentoContato i:nil=\"true\"/>");        	
        } else {
        	
        	// Searches the partner's active contacts ordered by CODCONTATO; the first one in that
        	// order is used.
        	FinderWrapper finder = new FinderWrapper("Contato", "this.ATIVO = 'S' AND this.CODPARC = ?", new Object[]{ parceiroVO.asBigDecimal("CODPARC") });
        	
        	finder.setOrderBy("this.CODCONTATO");
        	
        	Collection<DynamicVO> contatos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        	
        	// An empty result stops the registration before iterator().next() is reached.
        	if(contatos.size() == 0){
        		throw new Exception(String.format("Para parceiros PJ é necessário informar pelo menos um contato ativo.", parceiroVO.asBigDecimal("CODPARC")));
        	}
        	
        	// Usa o primeiro contato ativo, pela ordem de CODCONTATO
        	DynamicVO contatoVO = contatos.iterator().next();
        	
        	if(StringUtils.isNotEmpty(contatoVO.asString("NOMECONTATO"))){
	        	xmlBody.append("            <tms:NomeContato>").append(escapeXml(StringUtils.replaceAccentuatedChars(contatoVO.asString("NOMECONTATO")).trim())).append("</tms:NomeContato>");
	        } else {
	        	throw new Exception(String.format("Para parceiros PJ é necessário informar o nome do contato para o parceiro %s", parceiroVO.asString("NOMEPARC")));
	        }
	        
	        // Optional contact fields fall back to nil instead of throwing.
	        if(StringUtils.isNotEmpty(contatoVO.asString("CARGO"))){
	        	xmlBody.append("            <tms:CargoContato>").append(StringUtils.replaceAccentuatedChars(contatoVO.asString("CARGO")).trim()).append("</tms:CargoContato>");
	        } else {
	        	xmlBody.append("            <tms:CargoContato i:nil=\"true\"/>");
	        }
	        
	        if(StringUtils.isNotEmpty(contatoVO.asString("CPF"))){
	        	xmlBody.append("            <tms:CPFCNPJContato>").append(StringUtils.getNullAsEmpty(contatoVO.asString("CPF"))).append("</tms:CPFCNPJContato>");
	        } else {
	        	xmlBody.append("            <tms:CPFCNPJContato i:nil=\"true\"/>");
	        }
	        
	        if(StringUtils.isNotEmpty(contatoVO.asString("TELEFONE"))){
	        	xmlBody.append("            <tms:TelefoneFixoContato>").append(contatoVO.asString("TELEFONE").replaceAll("[^\\d]", "")).append("</tms:TelefoneFixoContato>");
	        } else {
	        	throw new Exception(String.format("Para parceiros PJ é necessário informar o telefone do contato %s", contatoVO.asString("NOMECONTATO")));
	        }
	        
	        if(StringUtils.isNotEmpty(contatoVO.asString("CELULAR"))){
	        	xmlBody.append("            <tms:TelefoneCelularContato>").append(contatoVO.asString("CELULAR").replaceAll("[^\\d]", "")).append("</tms:TelefoneCelularContato>");
	        } else {
	        	throw new Exception(String.format("Para parceiros PJ é necessário informar o celular do contato %s", contatoVO.asString("NOMECONTATO")));
	        }
	        
	        if(StringUtils.isNotEmpty(contatoVO.asString("EMAIL"))){
	        	xmlBody.append("            <tms:EmailContato>").append(escapeXml(contatoVO.asString("EMAIL").trim())).append("</tms:EmailContato>");
	        } else {
	        	throw new Exception(String.format("Para parceiros PJ é necessário informar o email do contato %s", contatoVO.asString("NOMECONTATO")));
	        }
	        
	        if(contatoVO.asTimestamp("DTNASC") != null){
	        	xmlBody.append("            <tms:DataNascimentoContato>").append(yyyyMMdd.format(contatoVO.asTimestamp("DTNASC"))).append("</tms:DataNascimentoContato>");
	        } else {
	        	xmlBody.append("            <tms:DataNascimentoContato i:nil=\"true\"/>");
	        }
        }
        
        // The contact's RG fields are nil in both layouts.
        xmlBody.append("            <tms:RGContato i:nil=\"true\"/>");
        xmlBody.append("            <tms:OrgaoEmissorRgContato i:nil=\"true\"/>");
        
        xmlBody.append("         </tms:transportador>");
        xmlBody.append("      </tms:CadastrarAtualizarTransportador>");
        xmlBody.append("   </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");
        
        // Environment switch: AMBIENTETARGET "P" selects production, and any other value, null
        // included, selects homologation.
        String responseSoap = post("P".equals(configVO.asString("AMBIENTETARGET")) ? URL_PRODUCAO : URL_HOMOLOGACAO, "CadastrarAtualizarTransportador", xmlBody.toString());
    
        Document docResponse = null;
        
		try {
			// A reply that is not parseable XML becomes an unchecked RuntimeException. Business
			// errors reported by the service become checked exceptions below.
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}
		
		Element rootResponse = docResponse.getRootElement();
		
		// The service reports business errors inside the result element. This path uses // between
		// its steps to reach MensagemErro below the root.
		String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CadastrarAtualizarTransportadorResponse//CadastrarAtualizarTransportadorResult//Erro//MensagemErro");

		// A non-empty message is thrown unchanged so callers can show it. Otherwise the raw reply
		// string is returned.
		if (StringUtils.isNotEmpty(msgErro)) {
			throw new Exception(msgErro);
		}
		
		return responseSoap;
    }

	/**
	 * Registers or updates the trip's driver (CODPARCMOTORISTA), linked to the carrier through its
	 * CPF/CNPJ, and returns the raw reply. Compared with the carrier request, most values pass
	 * through escapeXml, and address, contact and document fields are optional and sent as nil
	 * when empty. Bank data come from the charter when a payee type is "3", with the advance
	 * taking precedence over the balance.
	 */
	public String cadastrarAtualizarMotorista(DynamicVO ordemCargaVO, DynamicVO afretamentoVO) throws Exception {  
		
		if(ordemCargaVO.asBigDecimal("CODPARCMOTORISTA")==null) {
			throw new Exception("Viagem não possui motorista informado.");
		}
		
		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
		// The ANTT owner supplies only CPFCNPJTransportador. cadastrarAtualizarOperacaoTransporte
		// registers that carrier just before calling this method.
		DynamicVO parceiroTransportadorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));

		// Birth date is the only value checked before the envelope starts; it feeds
		// DataNascimento.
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
		// Same first-name and last-name split as the carrier request: "MARIA SOUZA" gives Nome
		// "MARIA" and Sobrenome "SOUZA".
		String nome = StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC"));
		String primeiroNome = nome;
		String sobrenome = null;
		if(nome.indexOf(" ")>0) {
			primeiroNome = nome.substring(0, nome.indexOf(" "));
			sobrenome = nome.substring(nome.indexOf(" ")+1);
		}
		xmlBody.append("            <tms:Nome>").append(escapeXml(StringUtils.replaceAccentuatedChars(primeiroNome))).append("</tms:Nome>"); 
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
		// Only a null SEXO falls back to "M"; an empty string is sent as an empty element.
		xmlBody.append("            <tms:Sexo>").append(parceiroVO.asString("SEXO")==null? "M" : escapeXml(parceiroVO.asString("SEXO"))).append("</tms:Sexo>"); 
		xmlBody.append("            <tms:EstadoCivil>0</tms:EstadoCivil>"); 
		
		// The complement record is required here because it supplies the parents' names and
		// nationality. Each of these may still be empty and is then sent as nil.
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
			xmlBody.append("            <tms:Telefone>").append(parceiroVO.asString("TELEFONE").replaceAll("[^\\d]", "")).append("</tms:Telefone>");
		} else {
			xmlBody.append("            <tms:Telefone i:nil=\"true\"/>");
		}
		if(StringUtils.isNotEmpty(parceiroVO.asString("FAX"))) {
			xmlBody.append("            <tms:TelefoneCelular>").append(parceiroVO.asString("FAX").replaceAll("[^\\d]", "")).append("</tms:TelefoneCelular>");
		} else {
			xmlBody.append("            <tms:TelefoneCelular i:nil=\"true\"/>");
		}
		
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
		
		// Unlike the carrier request, an empty address, CEP or district is sent as nil rather than
		// as an empty element.
		if(StringUtils.isNotEmpty(endereco)) {
			xmlBody.append("            <tms:Endereco>").append(escapeXml(StringUtils.replaceAccentuatedChars(endereco).trim())).append("</tms:Endereco>"); 
		} else {
			xmlBody.append("            <tms:Endereco i:nil=\"true\"/>");
		} 
		String nroEndereco = StringUtils.replaceAccentuatedChars(StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));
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
			xmlBody.append("            <tms:Bairro>").append(escapeXml(StringUtils.left(StringUtils.replaceAccentuatedChars(bairro).trim(),30))).append("</tms:Bairro>");
		} else {
			xmlBody.append("            <tms:Bairro i:nil=\"true\"/>");
		}
		// City and fiscal municipality code are required, exactly as for the carrier.
		if(parceiroVO.asBigDecimal("CODCID") == null) {
			throw new Exception(String.format("Não foi informado a Cidade para o Parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}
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
		
		if(afretamentoVO!=null) {
			// Here payee type "3" triggers the bank data, whereas the carrier request reacts to
			// "1". Account lookup and agency-digit split are otherwise the same.
			if("3".equals(afretamentoVO.asString("TIPOFAVORECIDOADIANT"))) { // conta bancária
				if(afretamentoVO.asBigDecimal("SEQCONTAADIANT")!=null) {
					DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsContasParceiro", new Object[] {parceiroVO.asBigDecimal("CODPARC"), afretamentoVO.asBigDecimal("SEQCONTAADIANT")});
					codBanco = contaVO.asBigDecimal("CODBCO");
					agencia = contaVO.asString("AGENCIA");
					digitoAgencia = contaVO.asString("DIGITOAGENCIA");
					conta = contaVO.asString("CONTA");
					digitoConta = contaVO.asString("DIGITOCONTA");
					tipoConta = contaVO.asString("TIPOCONTA");
				} else {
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
					// Example: "0457" gives agency digit "7" and agency "045".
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
		// Ativo is "true" only when the partner's ATIVO is "S", and "false" for null or any other
		// value.
		xmlBody.append("            <tms:Ativo>").append("S".equals(parceiroVO.asString("ATIVO"))).append("</tms:Ativo>");
		xmlBody.append("         </tms:motorista>");
		xmlBody.append("      </tms:CadastrarAtualizarMotorista>");
		xmlBody.append("   </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");

		String responseSoap= post("P".equals(configVO.asString("AMBIENTETARGET"))?URL_PRODUCAO:URL_HOMOLOGACAO, "CadastrarAtualizarMotorista", xmlBody.toString());

		Document docResponse = null;
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}
		Element rootResponse = docResponse.getRootElement();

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

    /**
     * Buys a standalone toll voucher for the trip's route and vehicle category, and returns the
     * raw reply. tipoPagamento becomes IdModoCompraValePedagio and idPagamento becomes
     * IdIntegrador, which ties the remote purchase to the caller's payment id. Validity starts
     * today and ends on a date computed from today with TimeUtils.add. The estimated value is
     * VLRPEDAGIO, or zero when the field is null.
     */
    public String comprarPedagioAvulso(DynamicVO ordemCargaVO, DynamicVO afretamentoVO, String tipoPagamento, BigDecimal codUsuOperador, BigDecimal idPagamento) throws Exception {
        // The route must carry CODROTATARGET, which is sent as IdRotaModelo.
        DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", ordemCargaVO.asBigDecimal("CODROTA"));
        DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
        DynamicVO parceiroAnttVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
        DynamicVO parceiroMotoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
        BigDecimal codVeiculo = ordemCargaVO.asBigDecimal("CODVEICULO");
        Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[] { codVeiculo }));
        // The first composition found for the vehicle supplies the category code. With no
        // composition, next() throws NoSuchElementException before anything is sent.
        DynamicVO composicaoVO = composicoes.iterator().next();

        StringBuilder xmlBody = new StringBuilder();
        xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        xmlBody.append("   <soapenv:Header/>");
        xmlBody.append("   <soapenv:Body>");
        xmlBody.append("      <tms:ComprarPedagioAvulso>");
        xmlBody.append("         <tms:auth>");
        xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
        xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
        xmlBody.append("            <tms:Token i:nil=\"true\"/>");
        xmlBody.append("         </tms:auth>");
        xmlBody.append("         <tms:compraRequest>");
        // The purchase mode is written exactly as the caller passed it.
        xmlBody.append("            <tms:IdModoCompraValePedagio>").append(tipoPagamento).append("</tms:IdModoCompraValePedagio>");
        xmlBody.append("            <tms:IdRotaModelo>").append(rotaVO.asBigDecimal("CODROTATARGET")).append("</tms:IdRotaModelo>");
        xmlBody.append("            <tms:CodigoCategoriaVeiculo>").append(composicaoVO.asString("CODCATEGTARGET")).append("</tms:CodigoCategoriaVeiculo>");
        xmlBody.append("            <tms:MunicipioOrigemCodigoIBGE i:nil=\"true\"/>");
        xmlBody.append("            <tms:MunicipioDestinoCodigoIBGE i:nil=\"true\"/>");
        xmlBody.append("            <tms:Placa>").append(StringUtils.getNullAsEmpty(veiculoVO.asString("PLACA")).trim()).append("</tms:Placa>");
        // A card number is sent only when tipoPagamento equals TIPO_CARTAO_TARGET; every other
        // mode sends nil.
        if (TIPO_CARTAO_TARGET.equals(tipoPagamento)) {
            xmlBody.append("            <tms:NumeroCartao>").append(afretamentoVO.asString("NROCARTAOPEDAGIO")).append("</tms:NumeroCartao>");
        } else {
            xmlBody.append("            <tms:NumeroCartao i:nil=\"true\"/>");
        }
        xmlBody.append("            <tms:MotoristaNome>").append(escapeXml(parceiroMotoristaVO.asString("NOMEPARC"))).append("</tms:MotoristaNome>");
        xmlBody.append("            <tms:MotoristaCPF>").append(parceiroMotoristaVO.asString("CGC_CPF")).append("</tms:MotoristaCPF>");
        // The driver's own RNTRC is preferred; when it is empty, the ANTT owner's RNTRC is used.
        xmlBody.append("            <tms:MotoristaRNTRC>").append(StringUtils.isEmpty(parceiroMotoristaVO.asString("RNTRC")) ? parceiroAnttVO.asString("RNTRC") : parceiroMotoristaVO.asString("RNTRC")).append("</tms:MotoristaRNTRC>");
        xmlBody.append("            <tms:IdIntegrador>").append(idPagamento).append("</tms:IdIntegrador>");
        xmlBody.append("            <tms:CodigoCentroDeCusto i:nil=\"true\"/>");
        // Lists the trip's transport documents: status A or S, or an operation type configured as
        // ROT. After ordering by NUMNOTA, the first document's number becomes
        // NumeroDocumentoEmbarque, and nil is sent when none exists.
        FinderWrapper finder = new FinderWrapper("CabecalhoNota", "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND (this.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER)))", new Object[] { ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA") });
        finder.setOrderBy("this.NUMNOTA");
        Collection<DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        if (ctes.size() > 0) {
            DynamicVO cteVO = ctes.iterator().next();
            xmlBody.append("            <tms:NumeroDocumentoEmbarque>").append(cteVO.asBigDecimal("NUMNOTA")).append("</tms:NumeroDocumentoEmbarque>");
        } else {
            xmlBody.append("            <tms:NumeroDocumentoEmbarque i:nil=\"true\"/>");
        }
        xmlBody.append("            <tms:ItemFinanceiro i:nil=\"true\"/>");
        // Start and end of validity are day-precision dates in yyyy-MM-dd form.
        xmlBody.append("            <tms:InicioVigencia>").append(yyyyMMdd.format(TimeUtils.getNow())).append("</tms:InicioVigencia>");
        xmlBody.append("            <tms:FimVigencia>").append(yyyyMMdd.format(new Timestamp(TimeUtils.add(TimeUtils.getToday(), 15, 5)))).append("</tms:FimVigencia>");
        xmlBody.append("            <tms:ValorPrevioCalculado>").append(afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO")).append("</tms:ValorPrevioCalculado>");
        xmlBody.append("            <tms:CompraSimples>true</tms:CompraSimples>");
        // When the charter already has a CIOT (NUCIOT), it is sent as IdOperacaoTransporte;
        // otherwise the element is nil.
        if (StringUtils.isNotEmpty(afretamentoVO.asString("NUCIOT"))) {
            xmlBody.append("            <tms:IdOperacaoTransporte>").append(afretamentoVO.asString("NUCIOT")).append("</tms:IdOperacaoTransporte>");
        } else {
            xmlBody.append("            <tms:IdOperacaoTransporte i:nil=\"true\"/>");
        }
        // Operator block: the full name NOMEUSUCPLT is preferred over the login NOMEUSU, and the
        // login itself is always sent as LoginUsuarioOperador.
        DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsuOperador);
        xmlBody.append("            <tms:DadosComplementares>");
        xmlBody.append("               <tms:NomeUsuarioOperador>").append(StringUtils.isEmpty(usuarioVO.asString("NOMEUSUCPLT")) ? usuarioVO.asString("NOMEUSU").trim() : usuarioVO.asString("NOMEUSUCPLT").trim()).append("</tms:NomeUsuarioOperador>");
        if (StringUtils.isNotEmpty(usuarioVO.asString("CPF"))) {
            xmlBody.append("               <tms:CpfUsuarioOperador>").append(usuarioVO.asString("CPF")).append("</tms:CpfUsuarioOperador>");
        } else {
            xmlBody.append("               <tms:CpfUsuarioOperador i:nil=\"true\"/>");
        }
        xmlBody.append("               <tms:NomeFilialOperador i:nil=\"true\"/>");
        xmlBody.append("               <tms:CnpjFilialOperador i:nil=\"true\"/>");
        xmlBody.append("               <tms:LoginUsuarioOperador>").append(usuarioVO.asString("NOMEUSU").trim()).append("</tms:LoginUsuarioOperador>");
        xmlBody.append("            </tms:DadosComplementares>");
        xmlBody.append("            <tms:CargaDiferencial i:nil=\"true\"/>");
        xmlBody.append("         </tms:compraRequest>");
        xmlBody.append("      </tms:ComprarPedagioAvulso>");
        xmlBody.append("   </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        String responseSoap = post(("P".equals(configVO.asString("AMBIENTETARGET")) ? URL_PRODUCAO : URL_HOMOLOGACAO), "ComprarPedagioAvulso", xmlBody.toString());
        Document docResponse = null;
        try {
            docResponse = XMLUtils.buildDocumentFromString(responseSoap);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Erro no retorno do servi\u00e7o. N\u00e3o foi retornado um xml v\u00e1lido.", e);
        }

        Element rootResponse = docResponse.getRootElement();
        String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ComprarPedagioAvulsoResponse//ComprarPedagioAvulsoResult//Erro//MensagemErro");
        if (StringUtils.isNotEmpty(msgErro)) {
            throw new Exception(new String(msgErro.getBytes("UTF-8"), "UTF-8"));
        }
        return responseSoap;
    }

    /**
     * Uses the freight service's default SOAPAction prefix. The header value becomes that prefix
     * followed by soapAction.
     */
    public String post(String strUrl, String soapAction, String xmlBody) throws Exception {
        return post(strUrl, soapAction, xmlBody, "http://tmsfrete.v2.targetmp.com.br/FreteTMSService/");
    }

    /**
     * Performs one HTTPS POST and returns the whole reply body as one string. The body is encoded
     * as UTF-8 and Content-Length counts bytes, not characters: "ação" is 4 characters but 6
     * bytes. Any failure, including a non-200 status, is printed and rethrown as a new Exception
     * that carries the URL and the original message.
     */
    public String post(String strUrl, String soapAction, String xmlBody, String urlSoapAction) throws Exception {
        HttpsURLConnection conn = null;
        BufferedReader reader = null;
        DataOutputStream dos = null;
        String strResponse = null;
        // Runs before every request and replaces the JVM-wide default socket factory of
        // HttpsURLConnection.
        setSSLHttps();
        try {
            // The URL check sits inside the try, so its message reaches the caller wrapped by the
            // catch below.
            if (StringUtils.isEmpty(strUrl)) {
                throw new Exception("URL de acesso deve ser configurada.");
            }

            // Logging follows the static flag. The non-greedy pattern hides each single-line Senha
            // element, which is how every builder in this class writes it.
            if (mostrarInfoLog) {
                // the password is masked in the log
                System.out.println(String.format("Post Request: (%s) - %s, conte\u00fado: %s", strUrl, soapAction,
                        xmlBody.replaceAll("<tms:Senha>.*?</tms:Senha>", "<tms:Senha>***</tms:Senha>")));
            }
            URL url = new URL(strUrl);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            // Connect timeout of 30000 ms, the same value as TIMEOUT_CONNECTION.
            conn.setConnectTimeout(30000);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("Content-Length", String.valueOf(xmlBody.getBytes("UTF-8").length));
            // Example: the default prefix plus "DeclararOperacaoTransporte" forms the SOAPAction
            // header value.
            conn.setRequestProperty("SOAPAction", urlSoapAction + soapAction);
            conn.connect();
            dos = new DataOutputStream(conn.getOutputStream());
            dos.write(xmlBody.getBytes("UTF-8"));
            dos.flush();
            int statusHttp = conn.getResponseCode();
            // Only HTTP 200 counts as success. Any other status ends here with the status code and
            // reason phrase, without reading the body.
            if (statusHttp != HttpsURLConnection.HTTP_OK) {
                throw new Exception(String.format("Erro ao processar URL Post (%s) retorno inv\u00e1lido %d. Resposta: %s", strUrl, statusHttp, conn.getResponseMessage()));
            }
            // InputStreamReader without a charset decodes with the platform default. readLine
            // drops line terminators, so a multi-line reply is joined into one line.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer body = new StringBuffer();
            String input;
            while ((input = reader.readLine()) != null) {
                body.append(input);
            }
            strResponse = body.toString();

            if (mostrarInfoLog) {
                System.out.println(String.format("Post Response: (%s) - %s, resposta: %s", strUrl, soapAction, strResponse));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Erro ao processar requisi\u00e7\u00e3o Post: " + strUrl + " - " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return strResponse;
    }

    /**
     * Static write-off of a toll financial entry. It uses the configuration keys ending in PEDTAR
     * from the configVO argument, while the instance method baixarFinanceiro uses the keys ending
     * in TAR from the instance field. In one transaction from hnd it points the Financeiro record
     * at the configured title type, account and bank, then lets BaixaHelper build and execute a
     * write-off dated now.
     */
    public static void baixarFinanceiroPedagio(JapeSession.SessionHandle hnd, final BigDecimal nuFin, final BigDecimal usuarioLogado, final DynamicVO configVO) throws Exception {
        hnd.execWithTX(new JapeSession.TXBlock() {
            public void doWithTx() throws Exception {
                try {
                    Timestamp dtBaixa = TimeUtils.getNow();
                    // This session property stays TRUE only while the write-off runs; the finally
                    // block resets it to FALSE even when a check throws.
                    JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);
                    // The three required settings are checked before the record is touched, so a
                    // missing setting leaves the financial entry unchanged.
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    // Verificações dos campos de configurações
                    if (configVO.asBigDecimal("CODCTABCOINTPEDTAR") == null) {
                        throw new Exception("Conta banc\u00e1ria para pagamento de ped\u00e1gio n\u00e3o configurada na tela Configura\u00e7\u00e3o TMS, aba Target");
                    }
                    if (configVO.asBigDecimal("CODTIPOPERBAIPEDTAR") == null) {
                        throw new Exception("TOP de Baixa para pagamento de ped\u00e1gio n\u00e3o configurada na tela Configura\u00e7\u00e3o TMS, aba Target");
                    }
                    if (configVO.asBigDecimal("CODTIPTITPEDTAR") == null) {
                        throw new Exception("Tipo de T\u00edtulo para pagamento de ped\u00e1gio n\u00e3o configurada na tela Configura\u00e7\u00e3o TMS, aba Target");
                    }
                    // The bank account record supplies CODCTABCOINT and CODBCO for the entry.
                    DynamicVO ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { configVO
                            .asBigDecimal("CODCTABCOINTPEDTAR") });
                    PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
                    DynamicVO finVO = (DynamicVO) persistent.getValueObject();
                    // The entry is rewritten before BaixaHelper reads it, so the write-off sees
                    // the configured title type and account.
                    finVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTITPEDTAR"));
                    finVO.setProperty("CODCTABCOINT", ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
                    finVO.setProperty("CODBCO", ctaBancariaVO.asBigDecimal("CODBCO"));
                    persistent.setValueObject((EntityVO) finVO);
                    BaixaHelper helper = new BaixaHelper(nuFin, usuarioLogado);
                    // montaDadosBaixa receives the write-off date and two false flags. Its result
                    // is then given the configured operation type and account.
                    DadosBaixa dadosBaixa = helper.montaDadosBaixa(dtBaixa, false, false);
                    DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
                    dadosAdicionais.setCodTipoOperacao(configVO.asBigDecimal("CODTIPOPERBAIPEDTAR"));
                    if (configVO.asBigDecimal("CODCTABCOINTPEDTAR") != null) {
                        dadosBaixa.getDadosBancarios().setCodConta(configVO.asBigDecimal("CODCTABCOINTPEDTAR"));
                    }
                    helper.baixar(dadosBaixa);
                    // Pending limit releases mean the write-off did not complete, and the
                    // exception reports that to the caller.
                    if (helper.hasLiberacoesPendentes()) {
                        throw new Exception("N\u00e3o foi poss\u00edvel realizar a baixa do financeiro, pois foi solicitado libera\u00e7\u00e3o de limites.");
                    }
                } finally {
                    JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.FALSE);
                }
            }
        });
    }

    /**
     * Installs the TLSv1.2 context as the default factory for every HttpsURLConnection in the JVM
     * that relies on the default, not only for this class.
     */
    private void setSSLHttps() {
        try {
            // TLS 1.2 with the platform's default certificate validation
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }

    /**
     * Resolves a city id to NOMECID with a fresh facade lookup; a null id gives an empty string.
     * Being static, it does not use the instance facade.
     */
    private static String getNomeCidade(BigDecimal codCid) throws Exception {
        if (codCid != null) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO cidade = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
            return StringUtils.getNullAsEmpty(cidade.asString("NOMECID"));
        }
        return "";
    }

    /**
     * A code whose int value is 0 returns "BRASIL" without a lookup. Other codes read DESCRICAO
     * from Pais, and null gives an empty string.
     */
    private static String getNomePais(BigDecimal codPais) throws Exception {
        if (codPais != null) {
            if (BigDecimalUtil.getValueOrZero(codPais).intValue() == 0) {
                return "BRASIL";
            }
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO pais = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Pais", codPais);
            return StringUtils.getNullAsEmpty(pais.asString("DESCRICAO"));
        }
        return "";
    }

	/**
	 * Issues a transport operation for a confirmed charter and records the resulting CIOT. The
	 * order matters: first validation and the remote carrier and driver registrations, then a
	 * committed local payment record whose CODIGO becomes the integration id, then the operation
	 * request. The declaration that returns the CIOT follows, then the local charter update, and
	 * last the write-off of card advances. When a remote step succeeds but the local one fails,
	 * the message or queued e-mail carries the ids needed to finish by hand.
	 */
	public void cadastrarAtualizarOperacaoTransporte( JapeSession.SessionHandle hnd, DynamicVO afretamentoVO, BigDecimal usuarioLogado ) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade ();
		// Configuration record 1 hides the field for this method's own request. The helpers called
		// from here (transportadorIsTac, the cadastrarAtualizar methods, declararOperacao,
		// anularOperacao) still read the constructor's record.
		DynamicVO configVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "TmsConfiguracao", BigDecimal.ONE );

		DynamicVO ordemCargaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "OrdemCarga", new Object[]{ afretamentoVO.asBigDecimal ( "CODEMP" ), afretamentoVO.asBigDecimal ( "ORDEMCARGA" ) } );
		DynamicVO veiculoVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Veiculo", ordemCargaVO.asBigDecimal ( "CODVEICULO" ) );
		DynamicVO proprietarioAnttVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Parceiro", ordemCargaVO.asBigDecimal ( "CODPARCPROPANTT" ) );
		DynamicVO parcMotoristaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Parceiro", new Object[]{ ordemCargaVO.asBigDecimal ( "CODPARCMOTORISTA" ) } );

		// The composition lookup comes before the status checks, so a vehicle without a
		// composition fails first.
		Collection <DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "TmsComposicao", "this.CODVEICULO = ?", new Object[]{ veiculoVO.asBigDecimal ( "CODVEICULO" ) } ) );

		if ( composicoes.size () == 0 ){
			throw new Exception ( "Não foi localizada composição para o veículo " + veiculoVO.asString ( "PLACA" ) );
		}

		DynamicVO composicaoVO = composicoes.iterator ().next ();

		// Validações necessárias

		// 1. Afretamento deve estar confirmado
		if ( ! "CONFIRMADO".equals ( afretamentoVO.asString ( "STATUS" ) ) ){
			throw new Exception ( "O afretamento deve estar confirmado." );
		}

		// 2. Afretamento não pode possuir código do pagamento ainda
		if ( afretamentoVO.asInt ( "CODPGTO" ) > 0 ){
			throw new Exception ( "Contrato já emitido para este afretamento." );
		}

		// Own vehicles (PROPRIO "S") cannot use this payment path.
		if ( "S".equals ( veiculoVO.asString ( "PROPRIO" ) ) ){
			throw new Exception ( "Não é permitido usar esta forma de pagamento para veículos próprios." );
		}

		String tipoTransportador = ordemCargaVO.asString ( "TIPOTRANSPORTADOR" );

		// For transporter types CTC and ETCTAC, an existing freight letter (NUMCARTAFRETE) blocks
		// issuing a CIOT.
		if ( ( "CTC".equals ( tipoTransportador ) || "ETCTAC".equals ( tipoTransportador ) ) && afretamentoVO.asBigDecimal ( "NUMCARTAFRETE" ) != null ){
			throw new Exception ( "Não será possível emitir CIOT, pois já foi gerado a Carta Frete." );
		}

		if ( StringUtils.isEmpty ( afretamentoVO.asString ( "TIPOFAVORECIDOADIANT" ) ) ){
			throw new Exception ( "Não foi configurado o Tipo Favorecido para pagar o adiantamento." );
		}

		// The remote query throws on a missing or inactive RNTRC. It returns false when the owner
		// is not equated to TAC, and that case is rejected here as well.
		boolean transportadorIsTac = transportadorIsTac ( proprietarioAnttVO );

		if ( !transportadorIsTac ){
			throw new Exception ( String.format ( "Parceiro %s-%s não é equiparado a TAC. Não será possível gerar vale pedágio.", proprietarioAnttVO.asBigDecimal ( "CODPARC" ), proprietarioAnttVO.asString ( "NOMEPARC" ) ) );
		}

		// Cadastra o transportador na target antes de enviar
		// Responsável pela criação e atualização de Transportadores na base de dados da Target.
		try{
			// Carrier and driver must exist remotely before the operation refers to their
			// CPF/CNPJ. Failures are rewrapped with the last non-empty message in the exception
			// chain.
			cadastrarAtualizarTransportador ( ordemCargaVO, afretamentoVO );
		} catch ( Exception e ){
			e.printStackTrace ();
			throw new Exception ( "Falha ao cadastrar/atualizar parceiro ANTT. Retorno Target: " + ExceptionNavigator.getLastNotEmptyMessage ( e ) );
		}

		// Cadastra o motorista na target antes de enviar
		// Responsável pela criação e atualização de Motoristas na base de dados da Target.
		try{
			cadastrarAtualizarMotorista ( ordemCargaVO, afretamentoVO );
		} catch ( Exception e ){
			e.printStackTrace ();
			throw new Exception ( "Falha ao cadastrar/atualizar motorista. Retorno Target: " + ExceptionNavigator.getLastNotEmptyMessage ( e ) );
		}

		// CODNATPAMCARD of the predominant product is sent as NCM, so a zero value stops the
		// request.
		DynamicVO prodPredominanteVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Produto", ordemCargaVO.asBigDecimal ( "CODPROD" ) );
		if ( prodPredominanteVO.asInt ( "CODNATPAMCARD" ) == 0 ){ throw new Exception ( String.format ( "O campo 'Natureza Produto Receita Federal' no produto predomintante %s deve ser informado.", prodPredominanteVO.asBigDecimal ( "CODPROD" ) ) ); }

		// Obter lista de CT-es da ordem de carga
		Collection <DynamicVO> ctes = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "CabecalhoNota", "(this.STATUSCTE IN ('A', 'S') OR this.STATUSNFSE = 'A') AND this.CODEMP = ? AND this.ORDEMCARGA = ?", new Object[]{ afretamentoVO.asBigDecimal ( "CODEMP" ), afretamentoVO.asBigDecimal ( "ORDEMCARGA" ) } ) );
		// Colocando proprietário da carga (mercadoria) como padrão (1)
		String proprietarioCarga = "1";

		// The load owner defaults to "1" and becomes "2" as soon as any document's CODPARC equals
		// its destination or redispatch partner; once set, it never reverts. Example: documents
		// with CODPARC 10 and destination 20, then CODPARC 30 and destination 30, give "2".
		for ( DynamicVO cteVO : ctes ){
			if ( cteVO.asBigDecimal ( "CODPARC" ).equals ( cteVO.asBigDecimalOrZero ( "CODPARCDEST" ) ) || cteVO.asBigDecimal ( "CODPARC" ).equals ( cteVO.asBigDecimalOrZero ( "CODPARCREDESPACHO" ) ) ){ proprietarioCarga = "2"; }
		}

		if ( ordemCargaVO.asBigDecimal ( "CODCIDORIGEM" ) == null ){ throw new Exception ( "Não foi informado a cidade de origem na viagem." ); }
		if ( ordemCargaVO.asBigDecimal ( "CODCIDDESTINO" ) == null ){ throw new Exception ( "Não foi informado a cidade de destino na viagem." ); }

		DynamicVO cidadeOrigVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Cidade", ordemCargaVO.asBigDecimal ( "CODCIDORIGEM" ) );
		DynamicVO cidadeDestVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Cidade", ordemCargaVO.asBigDecimal ( "CODCIDDESTINO" ) );

		Timestamp dataSaida = null;

		// Departure falls back to now when DHSAIDA is empty. Arrival falls back to thirty days
		// after today when DHPREVCGD is empty, and it also serves as the balance due date.
		if ( ordemCargaVO.asTimestamp ( "DHSAIDA" ) == null ){dataSaida = TimeUtils.getNow ();} else{dataSaida = ordemCargaVO.asTimestamp ( "DHSAIDA" );}

		Timestamp dataChegada = null;

		if ( ordemCargaVO.asTimestamp ( "DHPREVCGD" ) != null ){dataChegada = ordemCargaVO.asTimestamp ( "DHPREVCGD" );} else{dataChegada = new Timestamp ( TimeUtils.add ( TimeUtils.getToday (), 30, Calendar.DATE ) );}

		String formaPagamentoPedagio = "4";

		// Voucher purchase mode: TG gives 1, S gives 2, R gives 5, and anything else keeps 4,
		// which means no route model is sent later.
		if ( "TG".equals ( afretamentoVO.asString ( "FORMAPGTOPEDAGIO" ) ) ){formaPagamentoPedagio = "1";} else if ( "S".equals ( afretamentoVO.asString ( "FORMAPGTOPEDAGIO" ) ) ){formaPagamentoPedagio = "2";} else if ( "R".equals ( afretamentoVO.asString ( "FORMAPGTOPEDAGIO" ) ) ){formaPagamentoPedagio = "5";}

		if ( StringUtils.isEmpty ( composicaoVO.asString ( "CODCATEGTARGET" ) ) ){throw new Exception ( "Será necessário configurar a Categoria de veículo Target na tela Composição de veículos para a placa " + veiculoVO.asString ( "PLACA" ) );}

		// Origin and destination parties start from the trip. Destination, consignee and delivery
		// are read as zero when empty, which is why the destination checks below test for zero.
		BigDecimal codParcOrigem = ordemCargaVO.asBigDecimal ( "CODPARCREM" );
		BigDecimal codParcDestino = ordemCargaVO.asBigDecimalOrZero ( "CODPARCDEST" );
		BigDecimal codParcRemetente = ordemCargaVO.asBigDecimal ( "CODPARCREM" );
		BigDecimal codParcColeta = ordemCargaVO.asBigDecimal ( "CODPARCCOL" );
		BigDecimal codParcDestinatario = ordemCargaVO.asBigDecimalOrZero ( "CODPARCDEST" );
		BigDecimal codParcEntrega = ordemCargaVO.asBigDecimalOrZero ( "CODPARCENT" );

		BigDecimal codEmp = ordemCargaVO.asBigDecimal ( "CODEMP" );
		BigDecimal ordemCarga = ordemCargaVO.asBigDecimal ( "ORDEMCARGA" );

		// Base filter over the trip's documents: status A or S, or an operation type configured as
		// ROT that either allows use without confirmation (USASEMCONF S) or has a released note
		// (STATUSNOTA L). The two placeholders are company and load, and each search appends a
		// third placeholder for the city.
		String strWhereBaseComposicao = "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND (this.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER AND (CONF.USASEMCONF = 'S' OR this.STATUSNOTA = 'L')))) ";

		// With no sender on the trip, the origin comes from the first document whose consignee
		// lives in the origin city, then from one whose sender does. A consignee hit also sets the
		// collection and sender parties.
		if ( codParcOrigem == null ){

			// buscar pelo consiginatario
			Collection <DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCCONSIGNATARIO AND PAR.CODCID = ?)", new Object[]{ codEmp, ordemCarga, ordemCargaVO.asBigDecimal ( "CODCIDORIGEM" ) } ) );

			if ( composicaoManifesto.size () > 0 ){
				DynamicVO notaVO = composicaoManifesto.iterator ().next ();

				codParcOrigem = notaVO.asBigDecimal ( "CODPARCCONSIGNATARIO" );
				codParcColeta = notaVO.asBigDecimal ( "CODPARCCONSIGNATARIO" );
				codParcRemetente = notaVO.asBigDecimal ( "CODPARCREMETENTE" );
			}

			if ( codParcOrigem == null ){
				// buscar pelo remetente
				composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREMETENTE AND PAR.CODCID = ?)", new Object[]{ codEmp, ordemCarga, ordemCargaVO.asBigDecimal ( "CODCIDORIGEM" ) } ) );

				if ( composicaoManifesto.size () > 0 ){
					DynamicVO notaVO = composicaoManifesto.iterator ().next ();

					codParcOrigem = notaVO.asBigDecimal ( "CODPARCREMETENTE" );
					codParcRemetente = notaVO.asBigDecimal ( "CODPARCREMETENTE" );
				}
			}

		}

		// Origin still unknown: a missing origin city is reported first, otherwise the error names
		// the city.
		if ( codParcOrigem == null ){
			// Não localizou origem.

			if ( ordemCargaVO.asBigDecimal ( "CODCIDORIGEM" ) == null ){ throw new Exception ( "Não foi informado a Cidade de Origem na viagem. Por favor verifique e preencha a cidade de origem da viagem." ); }

			DynamicVO cidadeVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Cidade", ordemCargaVO.asBigDecimal ( "CODCIDORIGEM" ) );

			throw new Exception ( String.format ( "Não foi localizado nenhum CT-e/NFS-e cujo remetente é na cidade %s-%s apontada como cidade origem na viagem. Por favor verifique o remetente ou a cidade de origem.", cidadeVO.asBigDecimal ( "CODCID" ), cidadeVO.asString ( "NOMECID" ) ) );
		}

		DynamicVO parceiroRemetenteVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Parceiro", codParcOrigem );
		// CEPOrigem is the resolved origin party's CEP, not an address taken from the trip.
		String cepOrigem = parceiroRemetenteVO.asString ( "CEP" );

		// Destination search mirrors the origin: the redispatch partner in the destination city
		// first, then the consignee. A redispatch hit also sets the delivery partner and takes the
		// document's consignee as destinatário.
		if ( BigDecimalUtil.getValueOrZero ( codParcDestino ).intValue () == 0 ){
			// buscar por redespacho
			Collection <DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREDESPACHO AND PAR.CODCID = ?)", new Object[]{ codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero ( "CODCIDDESTINO" ) } ) );

			if ( composicaoManifesto.size () > 0 ){
				DynamicVO novaVO = composicaoManifesto.iterator ().next ();

				codParcDestino = novaVO.asBigDecimal ( "CODPARCREDESPACHO" );
				codParcEntrega = novaVO.asBigDecimal ( "CODPARCREDESPACHO" );
				codParcDestinatario = novaVO.asBigDecimal ( "CODPARCDEST" );
			}

			if ( BigDecimalUtil.getValueOrZero ( codParcDestino ).intValue () == 0 ){
				// buscar por destinatário
				composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCDEST AND PAR.CODCID = ?)", new Object[]{ codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero ( "CODCIDDESTINO" ) } ) );

				if ( composicaoManifesto.size () > 0 ){
					DynamicVO novaVO = composicaoManifesto.iterator ().next ();

					codParcDestino = novaVO.asBigDecimal ( "CODPARCDEST" );
					codParcDestinatario = novaVO.asBigDecimal ( "CODPARCDEST" );
				}
			}
		}

		if ( BigDecimalUtil.getValueOrZero ( codParcDestino ).intValue () == 0 ){
			// Não localizou destino.

			if ( ordemCargaVO.asBigDecimal ( "CODCIDDESTINO" ) == null ){ throw new Exception ( "Não foi informado a Cidade de Destino na viagem. Por favor verifique e preencha a cidade de destino da viagem." ); }

			DynamicVO cidadeVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Cidade", ordemCargaVO.asBigDecimal ( "CODCIDDESTINO" ) );

			throw new Exception ( String.format ( "Não foi localizado nenhum CT-e/NFS-e cujo destinatário é na cidade %s-%s apontada como cidade destino na viagem. Por favor verifique os destinatários ou a cidade de destino.", cidadeVO.asBigDecimal ( "CODCID" ), cidadeVO.asString ( "NOMECID" ) ) );
		}

		DynamicVO parceiroDestinoVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Parceiro", codParcDestino );
		String cepDestino = parceiroDestinoVO.asString ( "CEP" );

		// Obtendo distância percorrida
		BigDecimal distanciaPercorrida = ordemCargaVO.asBigDecimalOrZero ( "DISTANCIA" );

		// Distance falls back in steps: trip DISTANCIA, then route DISTANCIA, then the first
		// RotaCarga row for the origin and destination parties. It stays 0 when all are empty.
		if ( distanciaPercorrida.intValue () == 0 ){

			if ( ordemCargaVO.asInt ( "CODROTA" ) > 0 ){
				DynamicVO rotaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Rota", ordemCargaVO.asBigDecimal ( "CODROTA" ) );
				distanciaPercorrida = rotaVO.asBigDecimalOrZero ( "DISTANCIA" );
			}
		}

		if ( distanciaPercorrida.intValue () == 0 ){
			// ver a distância através do codparcorig e codparcdest na rota carga

			if ( codParcOrigem != null && codParcDestino != null ){
				Collection <DynamicVO> distancias = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "RotaCarga", "this.CODPARCORIG = ? AND this.CODPARCDEST = ?", new Object[]{ codParcOrigem, codParcDestino } ) );

				if ( distancias.size () > 0 ){
					DynamicVO distanciaVO = distancias.iterator ().next ();

					distanciaPercorrida = distanciaVO.asBigDecimalOrZero ( "DISTANCIA" );
				}
			}
		}

		// array auxiliar para obter o pagamento criado dentro da transação
		final DynamicVO[] pagamentoFinal = new DynamicVO[1];

		// cria o pagamento dentro de uma transação
		hnd.execWithTX ( new JapeSession.TXBlock (){
			public void doWithTx() throws Exception {
				// cria o pagamento do Afretamento e salva no banco de dados
				DynamicVO pagamentoVO = ( DynamicVO ) dwfEntityFacade.getDefaultValueObjectInstance ( "TmsPagamentoAfretamento" );
				// Payment record of type CT, committed in its own transaction before any operation
				// request, so its generated CODIGO exists even if later steps fail.
				pagamentoVO.setProperty ( "TIPO", "CT" );
				pagamentoVO.setProperty ( "DHINCLUSAO", TimeUtils.getNow () );
				pagamentoVO.setProperty ( "CODEMP", afretamentoVO.asBigDecimal ( "CODEMP" ) );
				pagamentoVO.setProperty ( "ORDEMCARGA", afretamentoVO.asBigDecimal ( "ORDEMCARGA" ) );
				pagamentoVO.setProperty ( "CODAFT", afretamentoVO.asBigDecimal ( "CODAFT" ) );

				// An anonymous class cannot assign a captured local, so the created VO leaves the
				// block through the one-element array.
				PersistentLocalEntity persistentPagamento = dwfEntityFacade.createEntity ( "TmsPagamentoAfretamento", ( EntityVO ) pagamentoVO );
				// coloca o objeto pagamentoVO no array para ser usado depois
				pagamentoFinal[0] = ( DynamicVO ) persistentPagamento.getValueObject ();
			}
		} );

		// popula o pagamentoVO como a pagamentoFinal
		DynamicVO pagamentoVO = pagamentoFinal[0];
		// pega o codigo do pagamento para iniciar o procedimento.
		BigDecimal codPagamento = pagamentoVO.asBigDecimal ( "CODIGO" );

		// CODIGO is reused as ItemFinanceiro, IdIntegrador and the prefix of each parcel id, which
		// links every remote item back to this payment.
		StringBuilder xmlBody = new StringBuilder ();
		xmlBody.append ( "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:arr=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" );
		xmlBody.append ( "  <soapenv:Header/>" );
		xmlBody.append ( "  <soapenv:Body>" );
		xmlBody.append ( "    <tms:CadastrarAtualizarOperacaoTransporte>" );
		xmlBody.append ( "      <tms:auth>" );
		xmlBody.append ( "        <tms:Usuario>" ).append ( configVO.asString ( "USUARIOTARGET" ) ).append ( "</tms:Usuario>" );
		xmlBody.append ( "        <tms:Senha>" ).append ( configVO.asString ( "SENHATARGET" ) ).append ( "</tms:Senha>" );
		xmlBody.append ( "        <tms:Token i:nil=\"true\"/>" );
		xmlBody.append ( "      </tms:auth>" );
		xmlBody.append ( "      <tms:operacao>" );
		xmlBody.append ( "        <tms:Instrucao>1</tms:Instrucao>" ); // [Enum] Tipo de acao de Integracao.
		xmlBody.append ( "        <tms:IdOperacaoTransporte i:nil=\"true\"/>" );
		xmlBody.append ( "        <tms:CodigoCentroDeCusto i:nil=\"true\"/>" );
		// The NCM element carries CODNATPAMCARD as an integer.
		xmlBody.append ( "        <tms:NCM>" ).append ( prodPredominanteVO.asInt ( "CODNATPAMCARD" ) ).append ( "</tms:NCM>" );
		xmlBody.append ( "        <tms:ProprietarioCarga>" ).append ( proprietarioCarga ).append ( "</tms:ProprietarioCarga>" ); // Enum (1, 2)
		xmlBody.append ( "        <tms:PesoCarga>" ).append ( ordemCargaVO.asBigDecimalOrZero ( "PESOTOTAL" ) ).append ( "</tms:PesoCarga>" );
		xmlBody.append ( "        <tms:TipoOperacao>1</tms:TipoOperacao>" );
		xmlBody.append ( "        <tms:MunicipioOrigemCodigoIBGE>" ).append ( cidadeOrigVO.asBigDecimal ( "CODMUNFIS" ) ).append ( "</tms:MunicipioOrigemCodigoIBGE>" );
		xmlBody.append ( "        <tms:MunicipioDestinoCodigoIBGE>" ).append ( cidadeDestVO.asBigDecimal ( "CODMUNFIS" ) ).append ( "</tms:MunicipioDestinoCodigoIBGE>" );
		xmlBody.append ( "        <tms:DataHoraInicio>" ).append ( yyyyMMddHHmmss.format ( dataSaida ) ).append ( "</tms:DataHoraInicio>" ); // Data de saida da viagem
		xmlBody.append ( "        <tms:DataHoraTermino>" ).append ( yyyyMMddHHmmss.format ( dataChegada ) ).append ( "</tms:DataHoraTermino>" );
		xmlBody.append ( "        <tms:CPFCNPJContratado>" ).append ( proprietarioAnttVO.asString ( "CGC_CPF" ) ).append ( "</tms:CPFCNPJContratado>" );
		// Money fields are read as zero when null and passed through BigDecimalUtil.getRounded
		// with 2.
		xmlBody.append ( "        <tms:ValorFrete>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimalOrZero ( "VLRFRTACERT" ), 2 ) ).append ( "</tms:ValorFrete>" );
		xmlBody.append ( "        <tms:ValorCombustivel>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimalOrZero ( "VLRVALEABASTE" ), 2 ) ).append ( "</tms:ValorCombustivel>" );
		xmlBody.append ( "        <tms:ValorPedagio>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimalOrZero ( "VLRPEDAGIO" ), 2 ) ).append ( "</tms:ValorPedagio>" );
		xmlBody.append ( "        <tms:ValorDespesas>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimalOrZero ( "VLRDESC" ), 2 ) ).append ( "</tms:ValorDespesas>" );
		xmlBody.append ( "        <tms:ValorImpostoSestSenat>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimalOrZero ( "VLRSESTSENAT" ), 2 ) ).append ( "</tms:ValorImpostoSestSenat>" );
		xmlBody.append ( "        <tms:ValorImpostoIRRF>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimalOrZero ( "VLRIRRF" ), 2 ) ).append ( "</tms:ValorImpostoIRRF>" );
		xmlBody.append ( "        <tms:ValorImpostoINSS>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimalOrZero ( "VLRINSS" ), 2 ) ).append ( "</tms:ValorImpostoINSS>" );
		xmlBody.append ( "        <tms:ValorImpostoIcmsIssqn>" ).append ( "0" ).append ( "</tms:ValorImpostoIcmsIssqn>" ); // Sem esta informacao, utilizar valor padrao 0
		// ParcelaUnica is "true" when asDouble of VLRADIANT is 0, and "false" when there is an
		// advance.
		xmlBody.append ( "        <tms:ParcelaUnica>" ).append ( afretamentoVO.asDouble ( "VLRADIANT" ) == 0 ).append ( "</tms:ParcelaUnica>" ); // false quando tiver adiantamento e true quando nao tiver.
		xmlBody.append ( "        <tms:ModoCompraValePedagio>" ).append ( formaPagamentoPedagio ).append ( "</tms:ModoCompraValePedagio>" );
		xmlBody.append ( "        <tms:CategoriaVeiculo>" ).append ( composicaoVO.asString ( "CODCATEGTARGET" ) ).append ( "</tms:CategoriaVeiculo>" );
		xmlBody.append ( "        <tms:NomeMotorista>" ).append ( parcMotoristaVO.asString ( "NOMEPARC" ) ).append ( "</tms:NomeMotorista>" );
		xmlBody.append ( "        <tms:CPFMotorista>" ).append ( parcMotoristaVO.asString ( "CGC_CPF" ) ).append ( "</tms:CPFMotorista>" );
		xmlBody.append ( "        <tms:ItemFinanceiro>" ).append ( codPagamento ).append ( "</tms:ItemFinanceiro>" ); // Deve ser a pk enviada como IdIntegrador.
		xmlBody.append ( "        <tms:Parcelas>" );

		// Parcel numbers run consecutively. With an advance, the advance is 1 and the balance 2;
		// without one, the balance is 1.
		int nroParcela = 1;

		StringBuffer idParcelaAdiantamento = new StringBuffer ();

        // Advance parcel: due today, TipoDaParcela 1, processed automatically.
        if ( afretamentoVO.asDouble ( "VLRADIANT" ) > 0 ){
            xmlBody.append ( "          <tms:OperacaoTransporteParcelaRequest>" );
            xmlBody.append ( "            <tms:DescricaoParcela>Adiantamento</tms:DescricaoParcela>" );
            // VLRADIANT is positive in this branch, so the plain getter is enough.
            xmlBody.append ( "            <tms:Valor>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimal ( "VLRADIANT" ), 2 ) ).append ( "</tms:Valor>" );
            xmlBody.append ( "            <tms:NumeroParcela>" ).append ( nroParcela ).append ( "</tms:NumeroParcela>" );
            xmlBody.append ( "            <tms:DataVencimento>" ).append ( yyyyMMdd.format ( TimeUtils.getNow () ) ).append ( "</tms:DataVencimento>" );
            xmlBody.append ( "            <tms:TipoDaParcela>1</tms:TipoDaParcela>" ); // Adiantamento

            // Deposit ("D") sends bank data and card ("C") sends only the card number; any other
            // form throws, because an advance exists.
            if ( "D".equals ( afretamentoVO.asString ( "FORMAPGTOADIANT" ) ) ){
                xmlBody.append ( "            <tms:FormaPagamento>2</tms:FormaPagamento>" );

                if ( StringUtils.isEmpty ( afretamentoVO.asBigDecimal ( "CODBCOADIANT" ) ) ){throw new Exception ( "Não foi informado o banco para pagar o adiantamento." );}
                if ( StringUtils.isEmpty ( afretamentoVO.asString ( "AGENCIAADIANT" ) ) ){throw new Exception ( "Não foi informado a agência para pagar o adiantamento." );}
                if ( StringUtils.isEmpty ( afretamentoVO.asString ( "TIPOCONTAADIANT" ) ) ){throw new Exception ( "Não foi informado o tipo da conta para pagar o adiantamento." );}
                if ( StringUtils.isEmpty ( afretamentoVO.asString ( "CONTAADIANT" ) ) ){throw new Exception ( "Não foi informado a conta para pagar o adiantamento." );}

                String conta = afretamentoVO.asString ( "CONTAADIANT" );
                // The last character of the account is its digit: "123456" gives account "12345"
                // and digit "6".
                String digitoConta = conta.substring ( conta.length () - 1 );
                conta = conta.substring ( 0, conta.length () - 1 );

                xmlBody.append ( "            <tms:CodigoBanco>" ).append ( afretamentoVO.asBigDecimal ( "CODBCOADIANT" ) ).append ( "</tms:CodigoBanco>" );
                xmlBody.append ( "            <tms:AgenciaDeposito>" ).append ( afretamentoVO.asString ( "AGENCIAADIANT" ) ).append ( "</tms:AgenciaDeposito>" );
                xmlBody.append ( "            <tms:ContaDeposito>" ).append ( conta ).append ( "</tms:ContaDeposito>" );
                xmlBody.append ( "            <tms:DigitoContaDeposito>" ).append ( digitoConta ).append ( "</tms:DigitoContaDeposito>" );
                // "P" marks a savings account and "CP" a payment account; both are sent as boolean
                // text.
                xmlBody.append ( "            <tms:FlagContaPoupanca>" ).append ( "P".equals ( afretamentoVO.asString ( "TIPOCONTAADIANT" ) ) ).append ( "</tms:FlagContaPoupanca>" );
                xmlBody.append ( "            <tms:FlagContaPagamento>" ).append ( "CP".equals ( afretamentoVO.asString ( "TIPOCONTAADIANT" ) ) ).append ( "</tms:FlagContaPagamento>" );
                xmlBody.append ( "            <tms:VariacaoContaPoupanca></tms:VariacaoContaPoupanca>" );
            } else if ( "C".equals ( afretamentoVO.asString ( "FORMAPGTOADIANT" ) ) ){
                xmlBody.append ( "            <tms:FormaPagamento>1</tms:FormaPagamento>" );
                xmlBody.append ( "            <tms:CartaoPagamento>" ).append ( afretamentoVO.asString ( "NROCARTAOADIANT" ) ).append ( "</tms:CartaoPagamento>" );
            } else{
                throw new Exception ( "Afretamento possui adiantamento e não foi informado a Forma de pagamento." );
            }

            // The advance parcel id is CODIGO followed by "1": payment 57 gives "571".
            idParcelaAdiantamento.append ( codPagamento ).append ( "1" );

            xmlBody.append ( "            <tms:ProcessarAutomaticamente>true</tms:ProcessarAutomaticamente>" );
            xmlBody.append ( "            <tms:IdOperacaoTransporteParcela>" ).append ( idParcelaAdiantamento.toString () ).append ( "</tms:IdOperacaoTransporteParcela>" );
            xmlBody.append ( "            <tms:ItemFinanceiroParcela></tms:ItemFinanceiroParcela>" );
            xmlBody.append ( "          </tms:OperacaoTransporteParcelaRequest>" );

            nroParcela++;
        }

        // Balance parcel: due on the arrival date, TipoDaParcela 3, not processed automatically.
        if ( afretamentoVO.asDouble ( "VLRSALDOFRETE" ) > 0 ){
            xmlBody.append ( "          <tms:OperacaoTransporteParcelaRequest>" );
            xmlBody.append ( "            <tms:DescricaoParcela>Saldo</tms:DescricaoParcela>" );
            xmlBody.append ( "            <tms:Valor>" ).append ( BigDecimalUtil.getRounded ( afretamentoVO.asBigDecimal ( "VLRSALDOFRETE" ), 2 ) ).append ( "</tms:Valor>" );
            xmlBody.append ( "            <tms:NumeroParcela>" ).append ( nroParcela ).append ( "</tms:NumeroParcela>" );
            xmlBody.append ( "            <tms:DataVencimento>" ).append ( yyyyMMdd.format ( dataChegada ) ).append ( "</tms:DataVencimento>" );
            xmlBody.append ( "            <tms:TipoDaParcela>3</tms:TipoDaParcela>" ); // Saldo

            if ( "D".equals ( afretamentoVO.asString ( "FORMAPGTOSALDO" ) ) ){
                xmlBody.append ( "            <tms:FormaPagamento>2</tms:FormaPagamento>" );

                if ( StringUtils.isEmpty ( afretamentoVO.asBigDecimal ( "CODBCOSALDO" ) ) ){throw new Exception ( "Não foi informado o banco para pagar o saldo." );}
                if ( StringUtils.isEmpty ( afretamentoVO.asString ( "AGENCIASALDO" ) ) ){throw new Exception ( "Não foi informado a agência para pagar o saldo." );}
                if ( StringUtils.isEmpty ( afretamentoVO.asString ( "TIPOCONTASALDO" ) ) ){throw new Exception ( "Não foi informado o tipo da conta para pagar o saldo." );}
                if ( StringUtils.isEmpty ( afretamentoVO.asString ( "CONTASALDO" ) ) ){throw new Exception ( "Não foi informado a conta para pagar o saldo." );}

                String conta = afretamentoVO.asString ( "CONTASALDO" );
                String digitoConta = conta.substring ( conta.length () - 1 );
                conta = conta.substring ( 0, conta.length () - 1 );

                xmlBody.append ( "            <tms:CodigoBanco>" ).append ( afretamentoVO.asBigDecimal ( "CODBCOSALDO" ) ).append ( "</tms:CodigoBanco>" );
                xmlBody.append ( "            <tms:AgenciaDeposito>" ).append ( afretamentoVO.asString ( "AGENCIASALDO" ) ).append ( "</tms:AgenciaDeposito>" );
                xmlBody.append ( "            <tms:ContaDeposito>" ).append ( conta ).append ( "</tms:ContaDeposito>" );
                xmlBody.append ( "            <tms:DigitoContaDeposito>" ).append ( digitoConta ).append ( "</tms:DigitoContaDeposito>" );
                xmlBody.append ( "            <tms:FlagContaPoupanca>" ).append ( "P".equals ( afretamentoVO.asString ( "TIPOCONTASALDO" ) ) ).append ( "</tms:FlagContaPoupanca>" );
                xmlBody.append ( "            <tms:FlagContaPagamento>" ).append ( "CP".equals ( afretamentoVO.asString ( "TIPOCONTASALDO" ) ) ).append ( "</tms:FlagContaPagamento>" );
                xmlBody.append ( "            <tms:VariacaoContaPoupanca></tms:VariacaoContaPoupanca>" );
            } else if ( "C".equals ( afretamentoVO.asString ( "FORMAPGTOSALDO" ) ) ){
                xmlBody.append ( "            <tms:FormaPagamento>1</tms:FormaPagamento>" );
                xmlBody.append ( "            <tms:CartaoPagamento>" ).append ( afretamentoVO.asString ( "NROCARTAOSALDO" ) ).append ( "</tms:CartaoPagamento>" );
            } else{
                throw new Exception ( "Afretamento possui saldo e não foi informado a Forma de pagamento do saldo." );
            }

            xmlBody.append ( "            <tms:ProcessarAutomaticamente>false</tms:ProcessarAutomaticamente>" );
            // The balance parcel id is CODIGO followed by "3": payment 57 gives "573".
            xmlBody.append ( "            <tms:IdOperacaoTransporteParcela>" ).append ( codPagamento ).append ( "3</tms:IdOperacaoTransporteParcela>" );
            xmlBody.append ( "            <tms:ItemFinanceiroParcela></tms:ItemFinanceiroParcela>" );
            xmlBody.append ( "          </tms:OperacaoTransporteParcelaRequest>" );
        }

		xmlBody.append ( "        </tms:Parcelas>" );
		// The tractor comes first, then up to three trailers from CARRETA1 to CARRETA3 of the
		// composition, each as plate plus ANTT.
		xmlBody.append ( "        <tms:Veiculos>" );
		xmlBody.append ( "          <tms:OperacaoTransporteVeiculoRequest>" );
		xmlBody.append ( "            <tms:Placa>" ).append ( veiculoVO.asString ( "PLACA" ) ).append ( "</tms:Placa>" );
		xmlBody.append ( "            <tms:RNTRC>" ).append ( veiculoVO.asString ( "ANTT" ) ).append ( "</tms:RNTRC>" );
		xmlBody.append ( "          </tms:OperacaoTransporteVeiculoRequest>" );

		if ( composicaoVO.asBigDecimal ( "CARRETA1" ) != null ){
			DynamicVO carretaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Veiculo", composicaoVO.asBigDecimal ( "CARRETA1" ) );
			xmlBody.append ( "          <tms:OperacaoTransporteVeiculoRequest>" );
			xmlBody.append ( "            <tms:Placa>" ).append ( carretaVO.asString ( "PLACA" ) ).append ( "</tms:Placa>" );
			xmlBody.append ( "            <tms:RNTRC>" ).append ( carretaVO.asString ( "ANTT" ) ).append ( "</tms:RNTRC>" );
			xmlBody.append ( "          </tms:OperacaoTransporteVeiculoRequest>" );
		}

		if ( composicaoVO.asBigDecimal ( "CARRETA2" ) != null ){
			DynamicVO carretaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Veiculo", composicaoVO.asBigDecimal ( "CARRETA2" ) );
			xmlBody.append ( "          <tms:OperacaoTransporteVeiculoRequest>" );
			xmlBody.append ( "            <tms:Placa>" ).append ( carretaVO.asString ( "PLACA" ) ).append ( "</tms:Placa>" );
			xmlBody.append ( "            <tms:RNTRC>" ).append ( carretaVO.asString ( "ANTT" ) ).append ( "</tms:RNTRC>" );
			xmlBody.append ( "          </tms:OperacaoTransporteVeiculoRequest>" );
		}

		if ( composicaoVO.asBigDecimal ( "CARRETA3" ) != null ){
			DynamicVO carretaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Veiculo", composicaoVO.asBigDecimal ( "CARRETA3" ) );
			xmlBody.append ( "          <tms:OperacaoTransporteVeiculoRequest>" );
			xmlBody.append ( "            <tms:Placa>" ).append ( carretaVO.asString ( "PLACA" ) ).append ( "</tms:Placa>" );
			xmlBody.append ( "            <tms:RNTRC>" ).append ( StringUtils.getNullAsEmpty ( carretaVO.asString ( "ANTT" ) ) ).append ( "</tms:RNTRC>" );
			xmlBody.append ( "          </tms:OperacaoTransporteVeiculoRequest>" );
		}

		xmlBody.append ( "        </tms:Veiculos>" );

		// A route model id is sent only when a voucher mode other than 4 was chosen.
		if ( ! "4".equalsIgnoreCase ( formaPagamentoPedagio ) ){
			// Localiza rota, obter o código target para poder gerar o vale pedágio
			DynamicVO rotaVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Rota", ordemCargaVO.asBigDecimal ( "CODROTA" ) );

			// The route must be linked to a remote route model, and the composition must have a
			// category, before a voucher can be requested.
			if ( rotaVO.asBigDecimal ( "CODROTATARGET" ) == null ){
				// Rota não vinculada com a target

				throw new Exception ( "Rota não vinculada com a Target. Para emitir o pedágio é necessário cadastrar a rota na Target antes." );
			}

			if ( StringUtils.isEmpty ( composicaoVO.asString ( "CODCATEGTARGET" ) ) ){throw new Exception ( String.format ( "Composição do veículo %s não possui o campo Categoria Veículo Target informado. Informe a Categoria antes.", composicaoVO.asBigDecimal ( "CODVEICULO" ) ) );}

			xmlBody.append ( "        <tms:IdRotaModelo>" ).append ( rotaVO.asBigDecimal ( "CODROTATARGET" ) ).append ( "</tms:IdRotaModelo>" );
		}

		// Taxes are deducted, and bank fees and the early-payment discount are fixed at 0.
		xmlBody.append ( "        <tms:DeduzirImpostos>true</tms:DeduzirImpostos>" );
		xmlBody.append ( "        <tms:TarifasBancarias>0</tms:TarifasBancarias>" ); // Nao existe essa informacao no afretamento
		xmlBody.append ( "        <tms:IdIntegrador>" ).append ( codPagamento ).append ( "</tms:IdIntegrador>" ); // Deve ser a pk do pagamento gerado.
		xmlBody.append ( "        <tms:ValorDescontoAntecipado>0</tms:ValorDescontoAntecipado>" ); // Sem esta informacao, utilizar valor padrao 0

		// The consignee is registered remotely as a participant before its CPF/CNPJ goes into the
		// request. A failure aborts with the partner's id and name.
		if ( codParcDestinatario != null ){
			DynamicVO parceiroVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Parceiro", codParcDestinatario );

			try{
				cadastrarAtualizarParticipantes ( parceiroVO );
			} catch ( Exception e ){
				e.printStackTrace ();
				throw new Exception ( String.format ( "Falha ao cadastrar/atualizar parceiro participante %s-%s. Retorno Target: ", parceiroVO.asBigDecimal ( "CODPARC" ), parceiroVO.asString ( "NOMEPARC" ) ) + ExceptionNavigator.getLastNotEmptyMessage ( e ) );
			}

			xmlBody.append ( "        <tms:CPFCNPJParticipanteDestinatario>" ).append ( parceiroVO.asString ( "CGC_CPF" ) ).append ( "</tms:CPFCNPJParticipanteDestinatario>" );
		}

		// The voucher card number is filled for FORMAPGTOPEDAGIO TG or B, and an empty element is
		// sent otherwise.
		if ( "TG".equals ( afretamentoVO.asString ( "FORMAPGTOPEDAGIO" ) ) || "B".equals ( afretamentoVO.asString ( "FORMAPGTOPEDAGIO" ) ) ){
			xmlBody.append ( "        <tms:NumeroCartaoValePedagio>" ).append ( StringUtils.getNullAsEmpty ( afretamentoVO.asString ( "NROCARTAOPEDAGIO" ) ) ).append ( "</tms:NumeroCartaoValePedagio>" );
        }else{
            xmlBody.append ( "        <tms:NumeroCartaoValePedagio></tms:NumeroCartaoValePedagio>" );
        }

		xmlBody.append ( "        <tms:Quitacao>false</tms:Quitacao>" );
		xmlBody.append ( "        <tms:DocumentoValePedagio></tms:DocumentoValePedagio>" ); // Vazio
		// Both CEPs come from the resolved origin and destination parties.
		xmlBody.append ( "        <tms:CEPOrigem>" ).append ( cepOrigem ).append ( "</tms:CEPOrigem>" );
		xmlBody.append ( "        <tms:CEPDestino>" ).append ( cepDestino ).append ( "</tms:CEPDestino>" );
		xmlBody.append ( "        <tms:TipoCargaANTT>" ).append ( prodPredominanteVO.asString ( "TIPCARGAPAMCARD" ) ).append ( "</tms:TipoCargaANTT>" );
		// A space before the closing bracket of a start tag is still well-formed XML.
		xmlBody.append ( "        <tms:DistanciaPercorrida >" ).append ( distanciaPercorrida ).append ( "</tms:DistanciaPercorrida>" );
		xmlBody.append ( "      </tms:operacao>" );
		xmlBody.append ( "    </tms:CadastrarAtualizarOperacaoTransporte>" );
		xmlBody.append ( "  </soapenv:Body>" );
		xmlBody.append ( "</soapenv:Envelope>" );

		String responseSoap = post ( "P".equals ( configVO.asString ( "AMBIENTETARGET" ) ) ? URL_PRODUCAO : URL_HOMOLOGACAO, "CadastrarAtualizarOperacaoTransporte", xmlBody.toString () );

		Document docResponse = null;
		try{
			docResponse = XMLUtils.buildDocumentFromString ( responseSoap );
		} catch ( Exception e ){
			e.printStackTrace ();
			throw new RuntimeException ( "Erro no retorno do serviço. Não foi retornado um xml válido.", e );
		}

		Element rootResponse = docResponse.getRootElement ();

		String msgErro = XMLUtils.SimpleXPath.getNodeText ( rootResponse, "//CadastrarAtualizarOperacaoTransporteResponse//CadastrarAtualizarOperacaoTransporteResult//Erro//MensagemErro" );

		// Rejection of the operation is reported with the service message appended to a fixed
		// prefix.
		if ( StringUtils.isNotEmpty ( msgErro ) ){ throw new Exception ( "Não foi possível incluir o contrato de frete.\n\nMensagem retornada pela Target: " + new String ( msgErro.getBytes ( "UTF-8" ), "UTF-8" ) ); }

		// IdOperacaoTransporte from the reply is the contract number used by the declaration and
		// the annulment, and it is stored as IDCONTRATO.
		String nroContrato = XMLUtils.SimpleXPath.getNodeText ( rootResponse, "//CadastrarAtualizarOperacaoTransporteResponse//CadastrarAtualizarOperacaoTransporteResult//IdOperacaoTransporte" );

		// The declaration returns the CIOT. If it fails, the operation just created is annulled
		// remotely and the declaration message is rethrown; an exception from the annulment itself
		// replaces that message.
		try{
			rootResponse = declararOperacao ( nroContrato );
		} catch ( Exception e ){
			e.printStackTrace ();

			// Anula a operação na target
			anularOperacao ( nroContrato );

			throw new Exception ( e.getMessage () );
		}

		// The CIOT and the optional toll purchase id are both read from the declaration reply.
		String ciot = XMLUtils.SimpleXPath.getNodeText ( rootResponse, "//DeclararOperacaoTransporteResponse//DeclararOperacaoTransporteResult//NumeroCIOT" );
		String idCompraValePedagio = XMLUtils.SimpleXPath.getNodeText ( rootResponse, "//DeclararOperacaoTransporteResponse//DeclararOperacaoTransporteResult//IdCompraValePedagio" );

		try{

			final String fCiot = ciot;
			final String fIdCompraValePedagio = idCompraValePedagio;

			// Registrar CIOT e ID Pagamento no sistema

			hnd.execWithTX ( new JapeSession.TXBlock (){
				// One transaction updates the charter with NUCIOT, CODPGTO and STATUSPGTO CE. It
				// optionally creates the voucher payment, and it stores NUCIOT and IDCONTRATO on
				// the main payment.
				public void doWithTx() throws Exception {
					PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey ( "TmsAfretamento", new Object[]{ afretamentoVO.asBigDecimal ( "CODEMP" ), afretamentoVO.asBigDecimal ( "ORDEMCARGA" ), afretamentoVO.asBigDecimal ( "CODAFT" ) } );
					// This local re-reads the stored charter and hides the parameter, so the
					// values written start from the database row rather than from the caller's VO.
					DynamicVO afretamentoVO = ( DynamicVO ) persistentAfretamento.getValueObject ();

					afretamentoVO.setProperty ( "NUCIOT", fCiot );
					afretamentoVO.setProperty ( "CODPGTO", codPagamento );
					afretamentoVO.setProperty ( "STATUSPGTO", "CE" );

					// A returned purchase id creates a VALE_PEDAGIO_TARGET payment worth
					// VLRPEDAGIO. It is linked back through CODPGTOPED and NRORECIBOPEDAG.
					if ( StringUtils.isNotEmpty ( fIdCompraValePedagio ) ){
						DynamicVO pagamentoPedagioVO = ( DynamicVO ) dwfEntityFacade.getDefaultValueObjectInstance ( "TmsPagamentoAfretamento" );
						pagamentoPedagioVO.setProperty ( "TIPO", TargetHelper.VALE_PEDAGIO_TARGET );
						pagamentoPedagioVO.setProperty ( "DHINCLUSAO", TimeUtils.getNow () );
						pagamentoPedagioVO.setProperty ( "CODEMP", afretamentoVO.asBigDecimal ( "CODEMP" ) );
						pagamentoPedagioVO.setProperty ( "ORDEMCARGA", afretamentoVO.asBigDecimal ( "ORDEMCARGA" ) );
						pagamentoPedagioVO.setProperty ( "CODAFT", afretamentoVO.asBigDecimal ( "CODAFT" ) );
						pagamentoPedagioVO.setProperty ( "VALOR", afretamentoVO.asBigDecimalOrZero ( "VLRPEDAGIO" ) );
						pagamentoPedagioVO.setProperty ( "IDCONTRATO", fIdCompraValePedagio );
						pagamentoPedagioVO.setProperty ( "STATUS", "S" );

						PersistentLocalEntity persistentPamcard = dwfEntityFacade.createEntity ( "TmsPagamentoAfretamento", ( EntityVO ) pagamentoPedagioVO );
						pagamentoPedagioVO = ( DynamicVO ) persistentPamcard.getValueObject ();

						afretamentoVO.setProperty ( "CODPGTOPED", pagamentoPedagioVO.asBigDecimal ( "CODIGO" ) );
						afretamentoVO.setProperty ( "NRORECIBOPEDAG", fIdCompraValePedagio );
					}

					persistentAfretamento.setValueObject ( ( EntityVO ) afretamentoVO );

					// The main payment is re-read by its CODIGO so that the contract number and
					// CIOT are stored next to it.
					PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey ( "TmsPagamentoAfretamento", codPagamento );
					DynamicVO pagamentoVO = ( DynamicVO ) persistentPagamento.getValueObject ();

					pagamentoVO.setProperty ( "NUCIOT", fCiot );
					pagamentoVO.setProperty ( "IDCONTRATO", nroContrato );

					persistentPagamento.setValueObject ( ( EntityVO ) pagamentoVO );

				}
			} );

		} catch ( Exception e ){
			// Erro ao atualizar afretamento. Verifique
			e.printStackTrace ();
			// The CIOT already exists remotely at this point, so the message carries it for manual
			// recording.
			throw new Exception ( String.format ( "Foi realizado a gera\u00e7\u00e3o do CIOT pela Target para a empresa %s e Ordem de Carga %s, mas n\u00e3o foi poas\u00edvel atualizar o afretamento. Segue o n\u00famero do CIOT %s para anota\u00e7\u00e3o.", afretamentoVO.asBigDecimal ( "CODEMP" ), afretamentoVO.asBigDecimal ( "ORDEMCARGA" ), ciot ) );
		}

		if ( "C".equals ( afretamentoVO.asString ( "FORMAPGTOADIANT" ) ) ){ // Apenas se o adiantamento for através de cartão, baixar o financeiro
			// Advance items of the charter with charge type ADIANTAMENTO_FRETE.
			Collection <DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[]{ afretamentoVO.asBigDecimal ( "CODEMP" ), afretamentoVO.asBigDecimal ( "ORDEMCARGA" ), afretamentoVO.asBigDecimal ( "CODAFT" ), IPamcardConstantes.ADIANTAMENTO_FRETE } ) );

			for ( DynamicVO itemAftVO : itensAfretamentoAdiantamento ){
				// Only items linked to a financial entry are written off, one transaction each.
				if ( itemAftVO.asInt ( "NUFIN" ) > 0 ){
					DynamicVO financeiroVO = ( DynamicVO ) dwfEntityFacade.findEntityByPrimaryKeyAsVO ( "Financeiro", itemAftVO.asBigDecimal ( "NUFIN" ) );

					// An entry that is already written off stops the loop, because paying it twice
					// is not allowed here.
					if ( financeiroVO.asTimestamp ( "DHBAIXA" ) != null ){ throw new Exception ( String.format ( "Não será possível realizar o pagamento do adiantamento, pois o financeiro %s já esta baixado.", itemAftVO.asBigDecimal ( "NUFIN" ) ) ); }

					try{
						baixarFinanceiro ( hnd, itemAftVO.asBigDecimal ( "NUFIN" ), usuarioLogado );
					} catch ( Exception e ){
						e.printStackTrace ();

						String mensagem = String.format ( "Foi efetivada o contrato da Empresa %s e Ordem de carga %s na Target, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s", afretamentoVO.asBigDecimal ( "CODEMP" ), afretamentoVO.asBigDecimal ( "ORDEMCARGA" ), itemAftVO.asBigDecimal ( "NUFIN" ), e.getMessage () );

						// The e-mail is queued before the exception, so users who may change the
						// entry learn that the manual write-off is pending.
						enviarEmail ( hnd, mensagem, usuarioLogado );

						throw new Exception ( mensagem );
					}
				}
			}
		}
	}

    /**
     * Declares the operation nroContrato and returns the reply root; the caller reads NumeroCIOT
     * and IdCompraValePedagio from it. Credentials come from the field, not from the record the
     * caller reloaded.
     */
    private Element declararOperacao(String nroContrato) throws Exception {
        StringBuilder xmlBody = new StringBuilder();
        xmlBody.append(
                "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        xmlBody.append("  <soapenv:Header/>");
        xmlBody.append("  <soapenv:Body>");
        xmlBody.append("    <tms:DeclararOperacaoTransporte>");

        xmlBody.append("      <tms:auth>");
        xmlBody.append("        <tms:Usuario>").append(this.configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
        xmlBody.append("        <tms:Senha>").append(this.configVO.asString("SENHATARGET")).append("</tms:Senha>");
        xmlBody.append("        <tms:Token i:nil=\"true\"/>");
        xmlBody.append("      </tms:auth>");

        xmlBody.append("      <tms:declaracao>");

        // The request carries only the contract id returned by the operation request.
        xmlBody.append("        <tms:IdOperacaoTransporte>").append(nroContrato).append("</tms:IdOperacaoTransporte>");

        xmlBody.append("      </tms:declaracao>");

        xmlBody.append("    </tms:DeclararOperacaoTransporte>");
        xmlBody.append("  </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        // Same environment switch and default SOAPAction prefix as the other freight calls.
        String responseSoap = post("P".equals(this.configVO.asString("AMBIENTETARGET")) ? URL_PRODUCAO : URL_HOMOLOGACAO, "DeclararOperacaoTransporte", xmlBody.toString());
        Document docResponse = null;
        try {
            docResponse = XMLUtils.buildDocumentFromString(responseSoap);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
        }

        Element rootResponse = docResponse.getRootElement();
        String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//DeclararOperacaoTransporteResponse//DeclararOperacaoTransporteResult//Erro//MensagemErro");
        if (StringUtils.isNotEmpty(msgErro)) {
            throw new Exception("Não foi possível declarar o contrato de frete " + nroContrato + ".\n\nMensagem retornada pela Target: " + msgErro);
        }

        return rootResponse;
    }

    /**
     * Annuls an operation through the separate annulment endpoint. The envelope uses other
     * namespaces and places the user and password in Identification and Token header elements
     * instead of an auth block.
     */
    private Element anularOperacao(String nroContrato) throws Exception {
        StringBuilder xmlBody = new StringBuilder();
        xmlBody.append(
                "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:tar=\"http://schemas.datacontract.org/2004/07/TARGET.VectioFrete.Application.WCF.Contracts.External\">");
        xmlBody.append("  <soapenv:Header>");

        xmlBody.append("    <Identification>").append(this.configVO.asString("USUARIOTARGET")).append("</Identification>");
        xmlBody.append("    <Token>").append(this.configVO.asString("SENHATARGET")).append("</Token>");
        xmlBody.append("  </soapenv:Header>");
        xmlBody.append("  <soapenv:Body>");
        xmlBody.append("    <tem:AnularOperacao>");
        xmlBody.append("      <tem:anulacaoRequest>");

        // IdOperacaoTransporte is in the tar namespace, as the envelope header declares.
        xmlBody.append("        <tar:IdOperacaoTransporte>").append(nroContrato).append("</tar:IdOperacaoTransporte>");

        xmlBody.append("      </tem:anulacaoRequest>");
        xmlBody.append("    </tem:AnularOperacao>");
        xmlBody.append("  </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        // The four-argument post overload supplies the annulment SOAPAction prefix.
        String responseSoap = post("P".equals(this.configVO.asString("AMBIENTETARGET")) ? URL_PRODUCAO_ANULACAO : URL_HOMOLOGACAO_ANULACAO, "AnularOperacao", xmlBody.toString(), "http://tempuri.org/IOperacaoTransporteExternal/");
        Document docResponse = null;
        try {
            docResponse = XMLUtils.buildDocumentFromString(responseSoap);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
        }

        Element rootResponse = docResponse.getRootElement();
        String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CadastrarAtualizarOperacaoTransporteResponse//CadastrarAtualizarOperacaoTransporteResult//Erro//MensagemErro");
        if (StringUtils.isNotEmpty(msgErro)) {
            throw new Exception("Não foi possível declarar o contrato de frete " + nroContrato + ".\n\nMensagem retornada pela Target: " + msgErro);
        }

        return rootResponse;
    }

    /**
     * Queries the ANTT situation of the partner by CPF/CNPJ and RNTRC. An RNTRCAtivo of "false"
     * throws. The result is true only when EquiparadoTAC reads "true" in any letter case, so any
     * other value gives false.
     */
    public boolean transportadorIsTac(DynamicVO parceiroVO) throws Exception {
        // Without an RNTRC the query cannot be built, so it fails before contacting the service.
        if (StringUtils.isEmpty(parceiroVO.asString("RNTRC"))) {
            throw new Exception(String.format("Necessário informar o ANTT do Parceiro %s-%s para consultar a situação na ANTT.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }

        StringBuilder xmlBody = new StringBuilder();
        xmlBody.append(
                "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        xmlBody.append("  <soapenv:Header/>");
        xmlBody.append("  <soapenv:Body>");
        xmlBody.append("    <tms:ConsultarSituacaoTransportadorAntt>");

        xmlBody.append("      <tms:auth>");
        xmlBody.append("        <tms:Usuario>").append(this.configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
        xmlBody.append("        <tms:Senha>").append(this.configVO.asString("SENHATARGET")).append("</tms:Senha>");
        xmlBody.append("        <tms:Token i:nil=\"true\"/>");
        xmlBody.append("      </tms:auth>");

        xmlBody.append("      <tms:dadosConsulta>");
        xmlBody.append("        <tms:CPFCNPJ>").append(parceiroVO.asString("CGC_CPF")).append("</tms:CPFCNPJ>");
        xmlBody.append("        <tms:RNTRC>").append(parceiroVO.asString("RNTRC")).append("</tms:RNTRC>");
        xmlBody.append("      </tms:dadosConsulta>");

        xmlBody.append("    </tms:ConsultarSituacaoTransportadorAntt>");
        xmlBody.append("  </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        String responseSoap = post("P".equals(this.configVO.asString("AMBIENTETARGET")) ? URL_PRODUCAO : URL_HOMOLOGACAO, "ConsultarSituacaoTransportadorAntt", xmlBody.toString());
        Document docResponse = null;
        try {
            docResponse = XMLUtils.buildDocumentFromString(responseSoap);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
        }

        Element rootResponse = docResponse.getRootElement();
        String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ConsultarSituacaoTransportadorAnttResponse//ConsultarSituacaoTransportadorAnttResult//Erro//MensagemErro");
        if (StringUtils.isNotEmpty(msgErro)) {
            throw new Exception("Não foi possível consultar a situação do transportador.\n\nMensagem retornada pela Target: " + msgErro);
        }

        String equiparadoTAC = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ConsultarSituacaoTransportadorAnttResponse//ConsultarSituacaoTransportadorAnttResult//EquiparadoTAC");
        String RNTRCAtivo = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ConsultarSituacaoTransportadorAnttResponse//ConsultarSituacaoTransportadorAnttResult//RNTRCAtivo");

        if ("false".equals(RNTRCAtivo)) {
            throw new Exception(String.format("Não será possível emitir o pedágio ou CIOT para o parceiro %s-%s. RNTC consta como inativo.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }

        return "true".equalsIgnoreCase(equiparadoTAC);
    }

    /**
     * Instance write-off reading CODCTABCOINTTAR, CODTIPOPERBAITAR and CODTIPTITTAR from the
     * field. The else-if chain reports only the first missing setting. It follows the same steps
     * as baixarFinanceiroPedagio, with the session property kept TRUE only during the write-off.
     */
    private void baixarFinanceiro(JapeSession.SessionHandle hnd, BigDecimal nuFin, BigDecimal usuarioLogado) throws Exception {
        hnd.execWithTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                try {
                    Timestamp dtBaixa = TimeUtils.getNow();
                    JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    if (configVO.asBigDecimal("CODCTABCOINTTAR") == null) {
                        throw new Exception("Conta bancária para pagamento de pedágio não configurada na tela Configuração TMS, aba Target");
                    } else if (configVO.asBigDecimal("CODTIPOPERBAITAR") == null) {
                        throw new Exception("TOP de Baixa para pagamento de pedágio não configurada na tela Configuração TMS, aba Target");
                    } else if (configVO.asBigDecimal("CODTIPTITTAR") == null) {
                        throw new Exception("Tipo de Título para pagamento de pedágio não configurada na tela Configuração TMS, aba Target");
                    }

                    DynamicVO ctaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { configVO.asBigDecimal("CODCTABCOINTTAR") });
                    PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
                    DynamicVO finVO = (DynamicVO) persistent.getValueObject();
                    // The entry receives the configured title type and the account's own ids
                    // before BaixaHelper reads it.
                    finVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTITTAR"));
                    finVO.setProperty("CODCTABCOINT", ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
                    finVO.setProperty("CODBCO", ctaBancariaVO.asBigDecimal("CODBCO"));
                    persistent.setValueObject((EntityVO) finVO);
                    BaixaHelper helper = new BaixaHelper(nuFin, usuarioLogado);
                    DadosBaixa dadosBaixa = helper.montaDadosBaixa(dtBaixa, false, false);
                    DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
                    dadosAdicionais.setCodTipoOperacao(configVO.asBigDecimal("CODTIPOPERBAITAR"));
                    // The configured account overrides whatever account montaDadosBaixa chose.
                    dadosBaixa.getDadosBancarios().setCodConta(configVO.asBigDecimal("CODCTABCOINTTAR"));
                    helper.baixar(dadosBaixa);
                    if (helper.hasLiberacoesPendentes()) {
                        throw new Exception("Não foi possível realizar a baixa do financeiro, pois foi solicitado liberação de limites.");
                    }
                } finally {
                    JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.FALSE);
                }

            }
        });
    }

    /**
     * Asks the service to pay one parcel by its id, then writes off nuFin locally, and returns the
     * reply's Mensagem text. The remote payment happens first, so a failed write-off queues an
     * e-mail and throws a message saying a manual write-off is needed.
     */
    public String pagarParcela(JapeSession.SessionHandle hnd, DynamicVO afretamentoVO, String idParcela, BigDecimal nuFin, BigDecimal usuarioLogado) throws Exception {
        // Configuration record 1 is reloaded here and used for credentials, environment and the
        // extra logging.
        DynamicVO configVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

        StringBuffer xmlBody = new StringBuffer();
        xmlBody.append(
                "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        xmlBody.append("  <soapenv:Header/>");
        xmlBody.append("  <soapenv:Body>");
        xmlBody.append("    <tms:PagarParcelaIndividual>");

        xmlBody.append("      <tms:auth>");
        xmlBody.append("        <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
        xmlBody.append("        <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
        xmlBody.append("        <tms:Token i:nil=\"true\"/>");
        xmlBody.append("      </tms:auth>");

        xmlBody.append("      <tms:parcelaIndividual>");
        xmlBody.append("        <tms:idOperacaoTransporteParcela>").append(idParcela).append("</tms:idOperacaoTransporteParcela>");
        xmlBody.append("      </tms:parcelaIndividual>");

        xmlBody.append("    </tms:PagarParcelaIndividual>");
        xmlBody.append("  </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        // This extra console output follows the reloaded record, independent of the static flag
        // that post uses.
        if ("S".equals(configVO.asString("IMPXMLLOGTARGET"))) {
            // password is masked before the request is logged
            String xmlLog = xmlBody.toString();
            // The mask replaces only an element holding exactly the stored password text.
            String senha = configVO.asString("SENHATARGET");
            if (StringUtils.isNotEmpty(senha)) {
                xmlLog = xmlLog.replace("<tms:Senha>" + senha + "</tms:Senha>", "<tms:Senha>****</tms:Senha>");
            }
            System.out.println("Envio PagarParcelaIndividual: " + xmlLog);
        }

        String responseSoap = post("P".equals(configVO.asString("AMBIENTETARGET")) ? URL_PRODUCAO : URL_HOMOLOGACAO, "PagarParcelaIndividual", xmlBody.toString());

        if ("S".equals(configVO.asString("IMPXMLLOGTARGET"))) {
            System.out.println("Retorno PagarParcelaIndividual: " + responseSoap);
        }

        Document docResponse = null;
        try {
            docResponse = XMLUtils.buildDocumentFromString(responseSoap);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
        }

        Element rootResponse = docResponse.getRootElement();
        String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//PagarParcelaIndividualResponse//PagarParcelaIndividualResult//Erro//MensagemErro");
        if (StringUtils.isNotEmpty(msgErro)) {
            throw new Exception("Não foi possível confirmar o pagamento da parcela do contrato de frete.\n\nMensagem retornada pela Target: " + new String(msgErro.getBytes("UTF-8"), "UTF-8"));
        }

        try {
            // The write-off runs only after the remote payment returned no error message.
            baixarFinanceiro(hnd, nuFin, usuarioLogado);
        } catch (Exception e) {
            e.printStackTrace();

            String mensagem = String.format("Foi efetivada a viagem/contrato da Empresa %s e Ordem de carga %s na Target, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s", afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), nuFin, e.getMessage());
            this.enviarEmail(hnd, mensagem, usuarioLogado);
            throw new Exception(mensagem);
        }

        return XMLUtils.SimpleXPath.getNodeText(rootResponse, "//PagarParcelaIndividualResponse//PagarParcelaIndividualResult//Mensagem");
    }
	
	/**
	 * Cancels the remote operation of a charter whose CODPGTO points to a payment of type CT. It
	 * stores the cancellation data, clears NUCIOT and CODPGTO on the charter, and then reverses
	 * the advance financial entries. The remote cancellation comes first, so a failed local update
	 * is reported by e-mail and exception together with the protocol.
	 */
	public void cancelarContrato(final JapeSession.SessionHandle hnd, final DynamicVO afretamentoVO, String motivo, BigDecimal usuarioLogado) throws Exception {
		DynamicVO configVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

		// Without CODPGTO there is no payment, and so no contract id to cancel.
		if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
			throw new Exception("Não foi possível localizar o número da viagem para o cancelamento.");
		}
		final DynamicVO pagamentoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", new Object[]{afretamentoVO.asBigDecimal("CODPGTO")});
		// Only payments created by the operation flow (TIPO CT) carry an IDCONTRATO for this
		// service.
		if (!"CT".equals(pagamentoVO.asString("TIPO")) ) {
			throw new Exception("Forma de pagamento não é do Target, não será possível cancelar.");
		}

		StringBuffer xmlBody = new StringBuffer();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
		xmlBody.append("  <soapenv:Header/>");
		xmlBody.append("  <soapenv:Body>");
		xmlBody.append("    <tms:CancelarOperacaoTransporte>");
		xmlBody.append("      <tms:auth>");
		// Values pass through escaparXml in a single pass: "A&B<C" becomes "A&amp;B&lt;C".
		xmlBody.append("        <tms:Usuario>").append(escaparXml(configVO.asString("USUARIOTARGET"))).append("</tms:Usuario>");
		xmlBody.append("        <tms:Senha>").append(escaparXml(configVO.asString("SENHATARGET"))).append("</tms:Senha>");
		xmlBody.append("        <tms:Token i:nil=\"true\"/>");
		xmlBody.append("      </tms:auth>");
		xmlBody.append("      <tms:cancelamentoOperacaoRequest>");
		xmlBody.append("        <tms:IdOperacao>").append(escaparXml(pagamentoVO.asString("IDCONTRATO"))).append("</tms:IdOperacao>");
		// Accents in the reason are replaced before escaping.
		xmlBody.append("        <tms:MotivoCancelamento>").append(escaparXml(StringUtils.replaceAccentuatedChars(motivo))).append("</tms:MotivoCancelamento>");
		xmlBody.append("      </tms:cancelamentoOperacaoRequest>");
		xmlBody.append("    </tms:CancelarOperacaoTransporte>");
		xmlBody.append("  </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");
		// (?s) lets the dot match line breaks, so the mask also covers a password element that
		// spans lines.
		if ("S".equals(configVO.asString("IMPXMLLOGTARGET"))) {
			// A senha não vai para o log
			System.out.println("Envio CancelarOperacaoTransporte: " + xmlBody.toString().replaceAll("(?s)<tms:Senha>.*?</tms:Senha>", "<tms:Senha>****</tms:Senha>"));
		}
		String responseSoap = this.post("P".equals(configVO.asString("AMBIENTETARGET")) ? URL_PRODUCAO : URL_HOMOLOGACAO, "CancelarOperacaoTransporte", xmlBody.toString());
		if ("S".equals(configVO.asString("IMPXMLLOGTARGET"))) {
			System.out.println("Retorno CancelarOperacaoTransporte: " + responseSoap);
		}

		Document docResponse = null;
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}
		final Element rootResponse = docResponse.getRootElement();
		String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//CancelarOperacaoTransporteResult//Erro//MensagemErro");
		if (StringUtils.isNotEmpty(msgErro)) {
			throw new Exception("Não foi possível cancelar o contrato de frete.\n\nMensagem retornada pela Target: "+ new String(msgErro.getBytes("UTF-8"), "UTF-8"));
		}
		
		//Atualizar o NUCIOT pra nulo, preencher uma observação e definir o status CC.
		final String protocolo = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//CancelarOperacaoTransporteResult//ProtocoloCancelamento");
		// The protocol is read before the transaction so that the failure message below can
		// include it.
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {			
				@Override
				public void doWithTx() throws Exception {
					// The payment is re-read for writing; OBSERVACAO receives the cancellation id
					// from the reply.
					PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTO"));				
					DynamicVO pagamentoVO = (DynamicVO)persistentPagamento.getValueObject();
					pagamentoVO.setProperty("OBSERVACAO", XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//CancelarOperacaoTransporteResult//IdCancelamentoOperacaoTransporte"));
					
					PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT")});
					// The caller's afretamentoVO is modified and written back, so after a
					// successful return it shows NUCIOT and CODPGTO as null and STATUSPGTO as CC.
					afretamentoVO.setProperty("NUCIOT", null);
					afretamentoVO.setProperty("CODPGTO", null);
					afretamentoVO.setProperty("STATUSPGTO", "CC");
					persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
					String strDtCancelamento = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//CancelarOperacaoTransporteResult//DataCancelamento");
					// DataCancelamento is parsed with the yyyy-MM-dd'T'HH:mm:ss formatter. Text
					// that does not fit throws ParseException, which lands in the catch below
					// after the remote cancellation has already happened.
					pagamentoVO.setProperty("DHCANCELA", new Timestamp(yyyyMMddHHmmss.parse(strDtCancelamento).getTime()));
					pagamentoVO.setProperty("PROTOCOLOCAN", protocolo);
					persistentPagamento.setValueObject((EntityVO) pagamentoVO);
				}
			});
		} catch(Exception e) {
			e.printStackTrace();

			String mensagem = String.format("Foi realizado o cancelamento na Target com o protocolo %s, mas porém não foi possível realizar a atualização do afretamento.\nSegue os dados para análise. Mensagem ao baixar: %s", protocolo, e.getMessage());
			this.enviarEmail(hnd, mensagem, usuarioLogado);
			throw new Exception(mensagem);
		}

		//Estornar o financeiro dos itens de adiantamento do afretamento
		Collection<DynamicVO> itensAfretamentoAdiantamento = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?", new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), "PPB".equals(pagamentoVO.asString("TIPO")) ? "8" : IPamcardConstantes.ADIANTAMENTO_FRETE}));
		// Advance items with a positive NUFIN are reversed one by one, after the charter update
		// has been committed.
		for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
			if (itemAftVO.asInt("NUFIN") > 0) {
				DynamicVO finVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", itemAftVO.asBigDecimal("NUFIN"));
				PagBemHelper.estornar(hnd, this.dwfEntityFacade, this.dwfEntityFacade.getJdbcWrapper(), finVO, usuarioLogado);
			}
		}
	}
	
	/**
	 * Single-pass counterpart of escapeXml: each character is examined once, so no replacement is
	 * escaped again; null returns null.
	 */
	private static String escaparXml(String valor) {
		if (valor == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(valor.length());
		for (int i = 0; i < valor.length(); i++) {
			char c = valor.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Queues one message for every user with PODEALTERARPEF "S" and a non-empty EMAIL, all inside
	 * its own transaction from hnd.
	 */
	private void enviarEmail(JapeSession.SessionHandle hnd, final String mensagem, final BigDecimal usuarioLogado) throws Exception {
		hnd.execWithTX(new JapeSession.TXBlock(){ public void doWithTx() throws Exception {
			// Recipients are users allowed to change the financial entries, so they can finish the
			// pending step by hand.
			Collection<PersistentLocalEntity> persistentUsuarios = TargetHelper.this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Usuario", "this.PODEALTERARPEF = 'S'"));
			ArrayList<String> emails = new ArrayList<String>(); 
			BigDecimal codFila = null;
			
			for (PersistentLocalEntity persistent : persistentUsuarios) {
				DynamicVO usuarioVO = (DynamicVO)persistent.getValueObject();
				String email = usuarioVO.asString("EMAIL");
				if (StringUtils.getEmptyAsNull(email) != null) {
					emails.add(email);
				}
			}
			// O primeiro e-mail cria a fila; os demais entram como destinatários adicionais
			for (int i = 0; i < emails.size(); i++) {
				String email = emails.get(i);
				// The first address creates the queue record and its CODFILA; every later address
				// is added as an additional recipient of that record. With no addresses, nothing
				// is queued.
				if (i == 0) {
					DynamicVO emailFilaVO = (DynamicVO)TargetHelper.this.dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
					emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
					// Encoding and decoding with ISO-8859-1 turns characters outside Latin-1 into
					// '?'. The message column receives a char array.
					emailFilaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"),"ISO-8859-1").toCharArray());
					emailFilaVO.setProperty("EMAIL", email.trim());
					emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
					emailFilaVO.setProperty("TIPOENVIO", "E");
					emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
					// Send attempts are capped at 3, and the status starts as Pendente.
					emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
					emailFilaVO.setProperty("STATUS", "Pendente");
					PersistentLocalEntity emailEntity = TargetHelper.this.dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
					emailFilaVO = (DynamicVO)emailEntity.getValueObject();
					codFila = emailFilaVO.asBigDecimal("CODFILA");
				} else {
					DynamicVO emailCCVO = (DynamicVO)TargetHelper.this.dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
					emailCCVO.setProperty("CODFILA", codFila);
					emailCCVO.setProperty("EMAIL", email.trim());
					TargetHelper.this.dwfEntityFacade.createEntity("MSDDestFilaMensagem", (EntityVO) emailCCVO);
				}
			}
		}});
	}
	
	/**
	 * Registers or updates a partner as participant, which is used for the consignee of an
	 * operation. The request is built and posted only inside nested checks: a non-positive CODEND
	 * throws the address error and a non-positive CODBAI throws the district error. Service errors
	 * are thrown with the service message unchanged.
	 */
	public String cadastrarAtualizarParticipantes(DynamicVO parceiroVO) throws Exception {
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
		xmlBody.append("   <soapenv:Header/>");
		xmlBody.append("   <soapenv:Body>");
		xmlBody.append("      <tms:CadastrarAtualizarParticipante>");
		xmlBody.append("         <tms:auth>");
		xmlBody.append("            <tms:Usuario>").append(escaparXml(this.configVO.asString("USUARIOTARGET"))).append("</tms:Usuario>");
		xmlBody.append("            <tms:Senha>").append(escaparXml(this.configVO.asString("SENHATARGET"))).append("</tms:Senha>");
		xmlBody.append("            <tms:Token i:nil=\"true\"/>");
		xmlBody.append("         </tms:auth>");
		xmlBody.append("         <tms:participante>");
		xmlBody.append("            <tms:Instrucao>1</tms:Instrucao>");
		// IdDmTipoPessoa is 1 for TIPPESSOA "F" and 2 for anything else.
		xmlBody.append("            <tms:IdDmTipoPessoa>").append("F".equals(parceiroVO.asString("TIPPESSOA")) ? "1" : "2").append("</tms:IdDmTipoPessoa>");
		xmlBody.append("            <tms:Nome>").append(escaparXml(parceiroVO.asString("NOMEPARC"))).append("</tms:Nome>");
		xmlBody.append("            <tms:RazaoSocial>").append(escaparXml(StringUtils.getNullAsEmpty(parceiroVO.asString("RAZAOSOCIAL")))).append("</tms:RazaoSocial>");
		xmlBody.append("            <tms:CPFCNPJ>").append(escaparXml(parceiroVO.asString("CGC_CPF"))).append("</tms:CPFCNPJ>");
		String endereco = "", bairro = "";
		// Both lookups need a positive id; the matching error is thrown after the nested block.
		if (parceiroVO.asInt("CODEND") > 0) {
			DynamicVO enderecoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Endereco", parceiroVO.asBigDecimal("CODEND"));
			if (StringUtils.isNotEmpty(enderecoVO.asString("TIPO"))) {
				endereco += enderecoVO.asString("TIPO");
				endereco += " ";
			}
			endereco += enderecoVO.asString("NOMEEND");
			if (parceiroVO.asInt("CODBAI") > 0) {
				DynamicVO bairroVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Bairro", parceiroVO.asBigDecimal("CODBAI"));
				bairro = bairroVO.asString("NOMEBAI");
				
				xmlBody.append("            <tms:Endereco>").append(escaparXml(StringUtils.replaceAccentuatedChars(endereco))).append("</tms:Endereco>");
				String nroEndereco = StringUtils.replaceAccentuatedChars(StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));
				if (!StringUtils.isNumeric(nroEndereco)) {
					throw new Exception(String.format("Campo Número do Endereço do Parceiro %s-%s deve possuir apenas números. Caso não tenha número, informar 0.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
				}
				xmlBody.append("            <tms:NumeroEndereco>").append(escaparXml(nroEndereco)).append("</tms:NumeroEndereco>");
				xmlBody.append("            <tms:Bairro>").append(escaparXml(StringUtils.left(StringUtils.replaceAccentuatedChars(bairro), 30))).append("</tms:Bairro>");
				xmlBody.append("            <tms:CEP>").append(escaparXml(StringUtils.getNullAsEmpty(parceiroVO.asString("CEP")))).append("</tms:CEP>");
				xmlBody.append("            <tms:MunicipioCodigoIBGE>").append(parceiroVO.asBigDecimal("Cidade.CODMUNFIS")).append("</tms:MunicipioCodigoIBGE>");
				
				// RNTRC is optional and is left out entirely, not sent as nil, when empty.
				if (StringUtils.isNotEmpty(parceiroVO.asString("RNTRC"))) {
					xmlBody.append("            <tms:RNTRC>").append(escaparXml(parceiroVO.asString("RNTRC"))).append("</tms:RNTRC>");
				}
				xmlBody.append("            <tms:Ativo>true</tms:Ativo>");
				if (StringUtils.isNotEmpty(parceiroVO.asString("EMAIL"))) {
					xmlBody.append("            <tms:Email>").append(escaparXml(parceiroVO.asString("EMAIL").trim())).append("</tms:Email>");
				} else {
					xmlBody.append("            <tms:Email i:nil=\"true\"/>");
				}
				if (StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))) {
					xmlBody.append("            <tms:Telefone>").append(parceiroVO.asString("TELEFONE").replaceAll("[^\\d]", "")).append("</tms:Telefone>");
				} else {
					xmlBody.append("            <tms:Telefone i:nil=\"true\"/>");
				}
				if (StringUtils.isNotEmpty(parceiroVO.asString("FAX"))) {
					xmlBody.append("            <tms:TelefoneCelular>").append(parceiroVO.asString("FAX").replaceAll("[^\\d]", "")).append("</tms:TelefoneCelular>");
				} else {
					xmlBody.append("            <tms:TelefoneCelular i:nil=\"true\"/>");
				}
				
				xmlBody.append("         </tms:participante>");
				xmlBody.append("      </tms:CadastrarAtualizarParticipante>");
				xmlBody.append("   </soapenv:Body>");
				xmlBody.append("</soapenv:Envelope>");
				
				// Same environment switch and default SOAPAction prefix as the other
				// registrations.
				String responseSoap = this.post("P".equals(this.configVO.asString("AMBIENTETARGET")) ? URL_PRODUCAO : URL_HOMOLOGACAO, "CadastrarAtualizarParticipante", xmlBody.toString());
				
				Document docResponse = null;
				try {
					docResponse = XMLUtils.buildDocumentFromString(responseSoap);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
				}
				Element rootResponse = docResponse.getRootElement();
				String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CadastrarAtualizarParticipanteResponse//CadastrarAtualizarParticipanteResult//Erro//MensagemErro");
				if (StringUtils.isNotEmpty(msgErro)) {
					throw new Exception(msgErro);
				}
				
				return responseSoap;
			}
			throw new Exception(String.format("Não foi informado o bairro para o parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}
		throw new Exception(String.format("Não foi informado o endereço para o parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
	}


	/**
	 * Closes the remote operation idContrato with one trip from the origin city to the destination
	 * city. A rectification is added when the arrival weight differs or discounts exist. It then
	 * stores the closing protocol on the payment and, when the balance is paid by card, finalizes
	 * the operation.
	 */
	public void encerrarOperacao(JapeSession.SessionHandle hnd, DynamicVO afretamentoVO, String idContrato, BigDecimal pesoChegada, BigDecimal vlrDescontos, BigDecimal nuFin, BigDecimal usuarioLogado) throws Exception {
		//encerramento-viagem

		DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA")});
		DynamicVO cidadeOrigVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
		DynamicVO cidadeDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));
		DynamicVO prodPredominanteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", ordemCargaVO.asBigDecimal("CODPROD"));
		// NCM is required here as in the issuing flow.
		if (prodPredominanteVO.asInt("CODNATPAMCARD") == 0){
			throw new Exception(String.format("O campo 'Natureza Produto Receita Federal' no produto predomintante %s deve ser informado.",prodPredominanteVO.asBigDecimal("CODPROD")));
		}

		BigDecimal codParcOrigem = ordemCargaVO.asBigDecimal("CODPARCREM");
		BigDecimal codParcDestino = ordemCargaVO.asBigDecimalOrZero("CODPARCDEST");

		// Company and load are read as zero when empty and are used only as search parameters.
		BigDecimal codEmp = ordemCargaVO.asBigDecimalOrZero("CODEMP");
		BigDecimal ordemCarga = ordemCargaVO.asBigDecimalOrZero("ORDEMCARGA");

		// Código do remetente não informado na ordem de Carga, verificar em composição da viagem
		String strWhereBaseComposicao = "EXISTS(SELECT 1 FROM VMSCTE CTE WHERE CTE.NUNOTA = this.NUNOTA AND CTE.CODEMP = ? AND CTE.ORDEMCARGA = ? AND (this.STATUSCTE IN ('A', 'S') OR EXISTS(SELECT 1 FROM TMSCONFTOP CONF WHERE CONF.TIPO = 'ROT' AND CONF.CODTIPOPER = this.CODTIPOPER AND (CONF.USASEMCONF = 'S' OR this.STATUSNOTA = 'L')))) ";
		// Origin and destination are resolved with the same searches as the issuing flow. This
		// acts as a precondition: when no party is found the method throws before any request.
		if (codParcOrigem == null) {
			Collection<DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCCONSIGNATARIO AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDORIGEM")}));
			if (composicaoManifesto.size() > 0) {
				DynamicVO notaVO = composicaoManifesto.iterator().next();
				codParcOrigem = notaVO.asBigDecimal("CODPARCCONSIGNATARIO");
			}

			if (codParcOrigem == null) {
				composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREMETENTE AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimal("CODCIDORIGEM")}));
				if (composicaoManifesto.size() > 0) {
					DynamicVO notaVO = composicaoManifesto.iterator().next();
					codParcOrigem = notaVO.asBigDecimal("CODPARCREMETENTE");
				}
			}
		}


		//verificando se o remetente foi localizado
		if(codParcOrigem==null){
			//se a cidade de origem é nula, daremos prioridade para esta informação
			if (ordemCargaVO.asBigDecimal("CODCIDORIGEM") == null){
				throw new Exception("Não foi informado a Cidade de Origem na viagem. Por favor verifique e preencha a cidade de origem da viagem.");
			}
			DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade",ordemCargaVO.asBigDecimal("CODCIDORIGEM"));

			//não foi localizado, enviar mensagem
			throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo remetente é na cidade %s-%s apontada como cidade origem na viagem. Por favor verifique o remetente ou a cidade de origem.",cidadeVO.asBigDecimal("CODCID"),cidadeVO.asString("NOMECID")));
		}

		DynamicVO parceiroRemetenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcOrigem);
		parceiroRemetenteVO.asString("CEP");


		//Código do destinatário não informado na ordem de Carga, verificar em composição da viagem
		if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
			Collection<DynamicVO> composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCREDESPACHO AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO")}));
			if (composicaoManifesto.size() > 0) {
				DynamicVO novaVO = composicaoManifesto.iterator().next();
				codParcDestino = novaVO.asBigDecimal("CODPARCREDESPACHO");
			}

			if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
				composicaoManifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", strWhereBaseComposicao + " AND EXISTS(SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARCDEST AND PAR.CODCID = ?)", new Object[]{codEmp, ordemCarga, ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO")}));
				if (composicaoManifesto.size() > 0) {
					DynamicVO novaVO = composicaoManifesto.iterator().next();
					codParcDestino = novaVO.asBigDecimal("CODPARCDEST");
				}
			}
		}


		//verificando se o destinatário foi localizado
		if (BigDecimalUtil.getValueOrZero(codParcDestino).intValue() == 0) {
			//se a cidade de destino é nula, daremos prioridade para esta informação
			if (ordemCargaVO.asBigDecimal("CODCIDDESTINO") == null){
				throw new Exception("Não foi informado a Cidade de Destino na viagem. Por favor verifique e preencha a cidade de destino da viagem.");
			}

			DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));


			//não foi localizado, enviar mensagem
			throw new Exception(String.format("Não foi localizado nenhum CT-e/NFS-e cujo destinatário é na cidade %s-%s apontada como cidade destino na viagem. Por favor verifique os destinatários ou a cidade de destino.", cidadeVO.asBigDecimal("CODCID"), cidadeVO.asString("NOMECID")));
		}

		DynamicVO parceiroDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcDestino);
		parceiroDestinoVO.asString("CEP");

		//encerramento-viagem
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
		xmlBody.append("  <soapenv:Header/>");
		xmlBody.append("  <soapenv:Body>");
		xmlBody.append("    <tms:EncerrarOperacaoTransporte>");
		xmlBody.append("      <tms:auth>");
		xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
		xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
		xmlBody.append("            <tms:Token i:nil=\"true\"/>");
		xmlBody.append("      </tms:auth>");
		xmlBody.append("      <tms:encerramentoRequest>");
		// CodigoOperacao is the contract id returned when the operation was issued.
		xmlBody.append("        <tms:CodigoOperacao>").append(idContrato).append("</tms:CodigoOperacao>");
		xmlBody.append("        <tms:Viagens>");
		xmlBody.append("          <tms:OperacaoTransporteViagemRequest>");
		xmlBody.append("            <tms:MunicipioOrigemCodigoIBGE>").append(cidadeOrigVO.asBigDecimal("CODMUNFIS")).append("</tms:MunicipioOrigemCodigoIBGE>");
		xmlBody.append("            <tms:MunicipioDestinoCodigoIBGE>").append(cidadeDestVO.asBigDecimal("CODMUNFIS")).append("</tms:MunicipioDestinoCodigoIBGE>");
		xmlBody.append("            <tms:NCM>").append(prodPredominanteVO.asInt("CODNATPAMCARD")).append("</tms:NCM>");
		xmlBody.append("             <tms:PesoCarga>").append(ordemCargaVO.asBigDecimalOrZero("PESOTOTAL")).append("</tms:PesoCarga>");
		// Always a single trip entry.
		xmlBody.append("            <tms:QuantidadeViagens>1</tms:QuantidadeViagens>");
		xmlBody.append("          </tms:OperacaoTransporteViagemRequest>");
		xmlBody.append("        </tms:Viagens>");
		// Rectification is sent when vlrDescontos is above zero or pesoChegada differs from
		// PESOTOTAL. BigDecimal.equals compares scale too, so 1000.0 and 1000.00 count as
		// different. Example: weight 950 against 1000 with no discount sends only PesoCarga 950.
		if ((BigDecimalUtil.getValueOrZero(vlrDescontos).doubleValue() > 0) || (!pesoChegada.equals(ordemCargaVO.asBigDecimalOrZero("PESOTOTAL")))) {
			xmlBody.append("        <tms:Retificacao>");
			xmlBody.append("          <tms:PesoCarga>").append(pesoChegada).append("</tms:PesoCarga>");
			// The values block appears only with a discount: the agreed freight and
			// ValorAjusteOutros, both rounded to 2 places, with taxes deducted.
			if (BigDecimalUtil.getValueOrZero(vlrDescontos).doubleValue() > 0) {
				xmlBody.append("          <tms:Valores>");
				xmlBody.append("            <tms:ValorFrete>").append(BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRFRTACERT"), 2)).append("</tms:ValorFrete>");
				xmlBody.append("            <tms:ValorAjusteOutros>").append(BigDecimalUtil.getRounded(vlrDescontos, 2)).append("</tms:ValorAjusteOutros>");
				xmlBody.append("            <tms:DeduzirImpostos>true</tms:DeduzirImpostos>");
				xmlBody.append("          </tms:Valores>");
			}
			xmlBody.append("        </tms:Retificacao>");
		}
		xmlBody.append("      </tms:encerramentoRequest>");
		xmlBody.append("    </tms:EncerrarOperacaoTransporte>");
		xmlBody.append("  </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");

		// Same environment switch and default SOAPAction prefix as the other freight calls.
		final String responseSoap = post(("P".equals(configVO.asString("AMBIENTETARGET"))) ? URL_PRODUCAO : URL_HOMOLOGACAO, "EncerrarOperacaoTransporte", xmlBody.toString());

		Document docResponse = null;

		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}

		Element rootResponse = docResponse.getRootElement();
		String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse,
				"//EncerrarOperacaoTransporteResponse//EncerrarOperacaoTransporteResult//Erro//MensagemErro");

		// A service error is thrown with the service message unchanged, and nothing is stored
		// locally.
		if (StringUtils.isNotEmpty(msgErro)) {
			throw new Exception(msgErro);
		} else {
			//conseguiu enviar, atualizar o protocoloencerramento
			final String protocoloEncerramento = XMLUtils.SimpleXPath.getNodeText(rootResponse,
					"//EncerrarOperacaoTransporteResponse//EncerrarOperacaoTransporteResult//ProtocoloEncerramento");


			// Closing time and protocol go onto the payment referenced by CODPGTO in a new
			// transaction. If that fails, the remote closing stays in place and is reported by
			// e-mail and exception.
			try {
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento",
								afretamentoVO.asBigDecimal("CODPGTO"));

						DynamicVO pagamentoVO = (DynamicVO) persistent.getValueObject();

						pagamentoVO.setProperty("DHENCERRAR", TimeUtils.getNow());
						pagamentoVO.setProperty("PROTOCOLOENCE", protocoloEncerramento);

						persistent.setValueObject((EntityVO) pagamentoVO);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();

				String mensagem = String.format("Foi realizado o Encerramento na Target, Empresa %s e Ordem de carga %s na Target, porém não foi possível atualizar o fechamento no sistema.\nMensagem ao alterar: %s", afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), e.getMessage());
				enviarEmail(hnd, mensagem, usuarioLogado);
				throw new Exception(mensagem);
			}

			// Only a card balance ("C") continues to finalization and the write-off of nuFin.
			if ("C".equals(afretamentoVO.asString("FORMAPGTOSALDO")))
				finalizarOperacao(hnd, afretamentoVO, idContrato, nuFin, usuarioLogado);
		}
	}


	/**
	 * Finalizes the operation remotely, then writes off nuFin locally. A write-off failure after
	 * the remote success queues an e-mail and throws a message asking for a manual write-off.
	 */
	public void finalizarOperacao(JapeSession.SessionHandle hnd,DynamicVO afretamentoVO,String idContrato,BigDecimal nuFin,BigDecimal usuarioLogado) throws Exception {
		//finalizacao-operacao

		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
		xmlBody.append("  <soapenv:Header/>");
		xmlBody.append("  <soapenv:Body>");
		xmlBody.append("    <tms:FinalizarOperacaoTransporte>");
		xmlBody.append("      <tms:auth>");
		xmlBody.append("        <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
		xmlBody.append("        <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
		xmlBody.append("        <tms:Token i:nil=\"true\"/>");
		xmlBody.append("      </tms:auth>");
		xmlBody.append("      <tms:finalizacaoOperacaoRequest>");
		// The request carries only the operation id.
		xmlBody.append("        <tms:IdOperacaoTransporte>").append(idContrato).append("</tms:IdOperacaoTransporte>");
		xmlBody.append("      </tms:finalizacaoOperacaoRequest>");
		xmlBody.append("    </tms:FinalizarOperacaoTransporte>");
		xmlBody.append("  </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");

		final String responseSoap = post(("P".equals(configVO.asString("AMBIENTETARGET"))) ? URL_PRODUCAO : URL_HOMOLOGACAO, "FinalizarOperacaoTransporte", xmlBody.toString());

		Document docResponse = null;
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}

		Element rootResponse = docResponse.getRootElement();
		String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//FinalizarOperacaoTransporteResponse//FinalizarOperacaoTransporteResult//Erro//MensagemErro");

		// A service error is thrown with the service message unchanged, and the write-off is
		// skipped.
		if (StringUtils.isNotEmpty(msgErro)) {
			throw new Exception(msgErro);
		} else {
				//baixa do financeiro no sistema
			try {
				// The write-off runs only after the remote finalization returned no error message.
				baixarFinanceiro(hnd,nuFin,usuarioLogado);
			} catch (Exception e) {
				e.printStackTrace();
				String mensagem = String.format("Foi encerrado o contrato CIOT da Empresa %s e Ordem de carga %s na Target, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s", afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"),nuFin, e.getMessage());
				enviarEmail(hnd, mensagem, usuarioLogado);
				throw new Exception(mensagem);
			}
		}
	}
	
}

package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Builds the SOAP requests for the freight service and reads their answers, using the credentials
 * and environment held in the configuration record.
 */
public class TargetHelper {

    public static String URL_HOMOLOGACAO = "https://dev.transportesbra.com.br/frete/TMS/FreteService.svc";
    public static String URL_PRODUCAO = "https://www.transportesbra.com.br/frete/TMS/FreteService.svc";
	public static String URL_HOMOLOGACAO_ANULACAO = "https://dev.transportesbra.com.br/targetservices/target/tms/TMSService.svc/soap";
	public static String URL_PRODUCAO_ANULACAO = "https://www.transportesbra.com.br/targetservices/target/tms/TMSService.svc/soap";


    public static String TIPO_CARTAO_TAG_SEMPRAR = "2";
    public static String TIPO_CARTAO_TARGET = "1";

    public static String VALE_PEDAGIO_TARGET = "VPT";
    
    private static final int TIMEOUT_CONNECTION = 30000;
    
    /**
     * This flag is static, so every new instance overwrites it for all instances with its own
     * configuration's IMPXMLLOGTARGET value.
     */
    private static boolean mostrarInfoLog = true;
    
    /**
     * SimpleDateFormat is not thread-safe, and these shared static instances are used without
     * locking, so concurrent calls may corrupt dates.
     */
    private static final SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");
    
    private static final SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    private EntityFacade dwfEntityFacade;

    private DynamicVO configVO;
    
    private static final String PROPRIETARIO_CARGA_REMETENTE = "1";
    private static final String PROPRIETARIO_CARGA_DESTINATARIO = "2";

    private static final String FORMA_PAGAMENTO_PEDAGIO_TARGET = "1";
    private static final String FORMA_PAGAMENTO_PEDAGIO_VIAFACIL_SEMPARAR = "2";
    private static final String FORMA_PAGAMENTO_PEDAGIO_NENHUM = "4";    
    private static final String FORMA_PAGAMENTO_PEDAGIO_VELOE = "5";
	
    public static final String CARTAO = "C";
    public static final String DEPOSITO = "D";
    
    private static final String FAVORECIDO_MOTORISTA = "3";
    private static final String FAVORECIDO_CONTRATADO = "1";
    
    /**
     * Only IMPXMLLOGTARGET equal to "S" turns logging on; null or any other value turns it off.
     */
    public TargetHelper(DynamicVO configVO) {
    	mostrarInfoLog = "S".equals(configVO.asString("IMPXMLLOGTARGET"));
    	this.configVO = configVO;
    	this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
 	}
    
    /**
     * Registers or updates the ANTT owner of the load order as a carrier. Each missing required
     * field stops the call with an exception before anything is sent. Individuals ("F") send
     * personal and driver's licence data, and anyone else sends company data plus the first active
     * contact. Returns the raw SOAP response.
     */
    public String cadastrarAtualizarTransportador(DynamicVO ordemCargaVO, DynamicVO afretamentoVO ) throws Exception{
    	
    	// The owner code is required because it is the key used to load the partner that is
    	// registered.
    	if(ordemCargaVO.asBigDecimal("CODPARCPROPANTT") == null){
    		throw new Exception("Viagem não possui Proprietário ANTT informado.");
    	}
    	
		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCPROPANTT"));
    	
		// The birth date is checked first because both branches format it, as birth date for
		// individuals and registration date for companies.
		if(parceiroVO.asTimestamp("DTNASC") == null){
			throw new Exception(String.format("Parceiro %s não possui Data de Nascimento/Fundação informada.", parceiroVO.asBigDecimal("CODPARC")));
		}
		
		StringBuilder xmlBody = new StringBuilder();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        xmlBody.append("   <soapenv:Header/>");
        xmlBody.append("   <soapenv:Body>");
        xmlBody.append("      <tms:CadastrarAtualizarTransportador>");
        xmlBody.append("         <tms:auth>");
        xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
        xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
        xmlBody.append("            <tms:Token i:nil=\"true\"/>");
        xmlBody.append("         </tms:auth>");
        xmlBody.append("         <tms:transportador>");
        xmlBody.append("            <tms:Instrucao>1</tms:Instrucao>");
        // The RNTRC check sits mid-build; throwing here simply discards the partial envelope.
        if(StringUtils.isEmpty(parceiroVO.asString("RNTRC"))){
        	throw new Exception(String.format("Parceiro %s não possui o campo RNTRC informado.", parceiroVO.asBigDecimal("CODPARC")));
        }
        xmlBody.append("            <tms:RNTRC>").append(parceiroVO.asString("RNTRC")).append("</tms:RNTRC>");
        xmlBody.append("            <tms:CPFCNPJ>").append(parceiroVO.asString("CGC_CPF")).append("</tms:CPFCNPJ>");
        
        if("F".equals(parceiroVO.asString("TIPPESSOA"))){
        	String nome = StringUtils.replaceAccentuatedChars(StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC")));
        	String primeiroNome = nome;
        	String sobrenome = null;
        	// The name is split at the first space: "JOSE DA SILVA" gives first name "JOSE" and
        	// surname "DA SILVA". With no space, or a leading space, the whole name is the first
        	// name and the surname goes out as an empty element.
        	if(nome.indexOf(" ") > 0){
        		primeiroNome = nome.substring(0, nome.indexOf(" "));
        		sobrenome = nome.substring(nome.indexOf(" ") + 1);
        	}	
    	    
			DynamicVO complementoVO = parceiroVO.asDymamicVO("ComplementoParc");
			
			// For individuals the complement record and licence expiry date are mandatory because
			// the expiry date is formatted without a null check.
			if(complementoVO == null){
				throw new Exception(String.format("Dados complementares do parceiro %s não cadastrados. Preencha os campos CNH, Naturalidade", parceiroVO.asBigDecimal("CODPARC")));
			} else if(complementoVO.asTimestamp("VENCIMENTOCNH") == null){
				throw new Exception(String.format("Parceiro %s-%s não possui a data de vencimento da CNH informada.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
			} else if(StringUtils.isEmpty(parceiroVO.asString("IDENTINSCESTAD"))){
				throw new Exception(String.format("Parceiro %s-%s não possui número do RG Informado.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
			}
			
			// The RG is stored in the same column used as state registration for legal entities,
			// so for individuals it must be digits only after trimming.
			String nroRG = parceiroVO.asString("IDENTINSCESTAD").trim();
			
			if(!StringUtils.isNumeric(nroRG)){
				throw new Exception(String.format("Campo Número Identidade do Parceiro %s-%s deve possuir apenas números.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
			}
			
			xmlBody.append("            <tms:Nome>").append(primeiroNome).append("</tms:Nome>");
	        xmlBody.append("            <tms:Sobrenome>").append(StringUtils.getNullAsEmpty(sobrenome)).append("</tms:Sobrenome>");
	        xmlBody.append("            <tms:RazaoSocial i:nil=\"true\"/>");
	        xmlBody.append("            <tms:DataNascimento>").append(yyyyMMdd.format(parceiroVO.asTimestamp("DTNASC"))).append("</tms:DataNascimento>");
	        xmlBody.append("            <tms:RG>").append(nroRG).append("</tms:RG>");
	        xmlBody.append("            <tms:OrgaoEmissorRg>").append(StringUtils.getNullAsEmpty(parceiroVO.asString("EMISSORRG"))).append("</tms:OrgaoEmissorRg>");
	        xmlBody.append("            <tms:CNH>").append(StringUtils.getNullAsEmpty(complementoVO.asString("NROCNH"))).append("</tms:CNH>");
	        xmlBody.append("            <tms:TipoCNH>").append(StringUtils.getNullAsEmpty(complementoVO.asString("CATEGORIACNH"))).append("</tms:TipoCNH>");
	        xmlBody.append("            <tms:DataValidadeCNH>").append(yyyyMMdd.format(complementoVO.asTimestamp("VENCIMENTOCNH"))).append("</tms:DataValidadeCNH>");
	        xmlBody.append("            <tms:Sexo>").append(StringUtils.isEmpty(parceiroVO.asString("SEXO")) ? "N" : parceiroVO.asString("SEXO")).append("</tms:Sexo>");
	        // A zero code means no birthplace or nationality was filled in and the element is sent
	        // as nil instead of being looked up.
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
	        
	        xmlBody.append("            <tms:InscricaoEstadual i:nil=\"true\"/>");
	        xmlBody.append("            <tms:InscricaoMunicipal i:nil=\"true\"/>");
	        xmlBody.append("            <tms:NomeFantasia i:nil=\"true\"/>");
	        xmlBody.append("            <tms:DataInscricao i:nil=\"true\"/>");
        } else {
        	xmlBody.append("            <tms:Nome i:nil=\"true\"/>");
	        xmlBody.append("            <tms:Sobrenome i:nil=\"true\"/>");
	        xmlBody.append("            <tms:RazaoSocial>").append(StringUtils.replaceAccentuatedChars(StringUtils.getNullAsEmpty(parceiroVO.asString("RAZAOSOCIAL")))).append("</tms:RazaoSocial>");
	        xmlBody.append("            <tms:DataNascimento i:nil=\"true\"/>");
	        xmlBody.append("            <tms:RG i:nil=\"true\"/>");
	        xmlBody.append("            <tms:OrgaoEmissorRg i:nil=\"true\"/>");
	        xmlBody.append("            <tms:CNH i:nil=\"true\"/>");
	        xmlBody.append("            <tms:TipoCNH i:nil=\"true\"/>");
	        xmlBody.append("            <tms:DataValidadeCNH i:nil=\"true\"/>");
	        xmlBody.append("            <tms:Sexo i:nil=\"true\"/>");
	        xmlBody.append("            <tms:Naturalidade i:nil=\"true\"/>");
	        xmlBody.append("            <tms:Nacionalidade i:nil=\"true\"/>");
	        
	        // For legal entities the same IDENTINSCESTAD column is sent as state registration,
	        // optional here, unlike the RG check for individuals.
	        if(StringUtils.isNotEmpty(parceiroVO.asString("IDENTINSCESTAD"))){
	        	xmlBody.append("            <tms:InscricaoEstadual>").append(parceiroVO.asString("IDENTINSCESTAD")).append("</tms:InscricaoEstadual>");
	        } else {
	        	xmlBody.append("            <tms:InscricaoEstadual i:nil=\"true\"/>");
	        }
	        
	        xmlBody.append("            <tms:InscricaoMunicipal i:nil=\"true\"/>");
	        xmlBody.append("            <tms:NomeFantasia>").append(StringUtils.replaceAccentuatedChars(StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC")))).append("</tms:NomeFantasia>");
	        // The birth/foundation date, required at the start of the method, doubles as the
	        // registration date for legal entities.
	        xmlBody.append("            <tms:DataInscricao>").append(yyyyMMdd.format(parceiroVO.asTimestamp("DTNASC"))).append("</tms:DataInscricao>");
        }
        
        xmlBody.append("            <tms:IdDmAtividadeEconomica i:nil=\"true\"/>");
        
        String endereco = "";
        String bairro = "";
        
        // The street type, when present, is prefixed with a space, so "RUA" and "DAS FLORES" give
        // "RUA DAS FLORES". With no address code the element is sent empty.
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
        
        xmlBody.append("            <tms:Endereco>").append(StringUtils.replaceAccentuatedChars(endereco)).append("</tms:Endereco>");
        
        String nroEndereco = StringUtils.replaceAccentuatedChars(StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));
        
        // An empty number passes only if the library's numeric test accepts empty input; the
        // message asks users to enter 0 when there is no number.
        if(!StringUtils.isNumeric(nroEndereco)){
        	throw new Exception(String.format("Campo Número do Endereço do Parceiro %s-%s deve possuir apenas números. Caso não tenha número, informar 0.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
        
        xmlBody.append("            <tms:NumeroEndereco>").append(nroEndereco).append("</tms:NumeroEndereco>");
        if(StringUtils.isNotEmpty(parceiroVO.asString("COMPLEMENTO"))){
        	xmlBody.append("            <tms:EnderecoComplemento>").append(StringUtils.replaceAccentuatedChars(parceiroVO.asString("COMPLEMENTO"))).append("</tms:EnderecoComplemento>");
        } else {
        	xmlBody.append("            <tms:EnderecoComplemento i:nil=\"true\"/>");
        }
        // The neighbourhood is cut to its first 30 characters after accents are removed.
        xmlBody.append("            <tms:Bairro>").append(StringUtils.left(StringUtils.replaceAccentuatedChars(bairro), 30)).append("</tms:Bairro>");
        xmlBody.append("            <tms:CEP>").append(StringUtils.getNullAsEmpty(parceiroVO.asString("CEP"))).append("</tms:CEP>");
        
        // The city must exist and carry its fiscal municipality code, which is sent as the IBGE
        // code; both checks run before the element is written.
        if(parceiroVO.asBigDecimal("CODCID") == null){
        	throw new Exception(String.format("Não foi informado a Cidade para o Parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        } else if(parceiroVO.asBigDecimal("Cidade.CODMUNFIS") == null){
        	throw new Exception(String.format("Não foi informado o campo 'Mun. domicílio fiscal' para a Cidade %s-%s", parceiroVO.asBigDecimal("CODCID"), parceiroVO.asString("Cidade.NOMECID")));
        }
        
        xmlBody.append("            <tms:CodigoIBGEMunicipio>").append(parceiroVO.asBigDecimal("Cidade.CODMUNFIS")).append("</tms:CodigoIBGEMunicipio>");
        xmlBody.append("            <tms:IdentificadorEndereco>NA</tms:IdentificadorEndereco>");
        
        if(StringUtils.isNotEmpty(parceiroVO.asString("TELEFONE"))){
        	// Only the digits of the phone are kept, so "(11) 9876-5432" becomes "1198765432". The
        	// FAX column is sent as the mobile number and is mandatory too.
        	xmlBody.append("            <tms:TelefoneFixo>").append(parceiroVO.asString("TELEFONE").replaceAll("[^\\d]", "")).append("</tms:TelefoneFixo>");
        } else {
        	throw new Exception(String.format("Número do telefone deve ser informado para o parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
        
        if(StringUtils.isNotEmpty(parceiroVO.asString("FAX"))){
        	xmlBody.append("            <tms:TelefoneCelular>").append(parceiroVO.asString("FAX").replaceAll("[^\\d]", "")).append("</tms:TelefoneCelular>");
        } else {
        	throw new Exception(String.format("Número do celular deve ser informado para o parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
        
        xmlBody.append("            <tms:EstadoCivil>0</tms:EstadoCivil>");
        
        if(StringUtils.isNotEmpty(parceiroVO.asString("EMAIL"))){
        	xmlBody.append("            <tms:Email>").append(parceiroVO.asString("EMAIL").trim()).append("</tms:Email>");
        } else {
        	throw new Exception(String.format("Email deve ser informado para o parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }
        
        xmlBody.append("            <tms:Usuario i:nil=\"true\"/>");
                
        BigDecimal codBanco = null;
        String agencia = null;
        String digitoAgencia = null;
        String conta = null;
        String digitoConta = null;
        String tipoConta = null;
        
        if(afretamentoVO != null){
        	// The advance account takes priority: the balance account is only looked at when
        	// TIPOFAVORECIDOADIANT is not "1". When neither is "1", or no charter record is
        	// passed, every bank field stays null and is sent as nil.
        	if("1".equals(afretamentoVO.asString("TIPOFAVORECIDOADIANT"))){
        		// A stored sequence means the account comes from the partner's registered
        		// accounts, keyed by partner code plus sequence; otherwise the account typed on
        		// the charter record is used and must be complete.
        		if(afretamentoVO.asBigDecimal("SEQCONTAADIANT") != null){
        			// The account row is taken by composite key without a null check, so a
        			// sequence pointing to no row will fail when its fields are read.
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
        			agencia = agencia.substring(0, agencia.length() - 1);
        			conta = afretamentoVO.asString("CONTAADIANT");
        			digitoConta = afretamentoVO.asString("DIGITOCONTAADIANT");
        			tipoConta = afretamentoVO.asString("TIPOCONTAADIANT");                    		
        		}
        	} else if("1".equals(afretamentoVO.asString("TIPOFAVORECIDOSALDO"))){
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
        			// Same split as for the advance account: the last character of AGENCIASALDO
        			// becomes the digit, so "0987" is sent as agency "098" with digit "7".
        			digitoAgencia = agencia.substring(agencia.length() - 1);
        			agencia = agencia.substring(0, agencia.length() - 1);
        			conta = afretamentoVO.asString("CONTASALDO");
        			digitoConta = afretamentoVO.asString("DIGITOCONTASALDO");
        			tipoConta = afretamentoVO.asString("TIPOCONTASALDO");                    		
        		}
        	}	
        }
    	
    	    	        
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
        	// The flag is true only for account type "P"; any other non-empty type is sent as
        	// false.
        	xmlBody.append("            <tms:FlagContaPoupanca>").append("P".equals(StringUtils.getNullAsEmpty(tipoConta))).append("</tms:FlagContaPoupanca>");
        }        
        
        xmlBody.append("            <tms:VariacaoContaPoupanca i:nil=\"true\"/>");
        
        if("F".equals(parceiroVO.asString("TIPPESSOA"))){
        	xmlBody.append("            <tms:NomeContato i:nil=\"true\"/>");
	        xmlBody.append("            <tms:CargoContato i:nil=\"true\"/>");
	        xmlBody.append("            <tms:CPFCNPJContato i:nil=\"true\"/>");
	        xmlBody.append("            <tms:TelefoneFixoContato i:nil=\"true\"/>");
	        xmlBody.append("            <tms:TelefoneCelularContato i:nil=\"true\"/>");
	        xmlBody.append("            <tms:EmailContato i:nil=\"true\"/>");
	        xmlBody.append("            <tms:DataNascimentoContato i:nil=\"true\"/>");        	
        } else {
        	
        	// Only active contacts of the partner are read, ordered by contact code so that the
        	// same contact is chosen on every call.
        	FinderWrapper finder = new FinderWrapper("Contato", "this.ATIVO = 'S' AND this.CODPARC = ?", new Object[]{ parceiroVO.asBigDecimal("CODPARC") });
        	
        	finder.setOrderBy("this.CODCONTATO");
        	
        	Collection<DynamicVO> contatos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        	
        	// A legal entity with no active contact is rejected before any contact field is read.
        	if(contatos.size() == 0){
        		throw new Exception(String.format("Para parceiros PJ é necessário informar pelo menos um contato ativo.", parceiroVO.asBigDecimal("CODPARC")));
        	}
        	
        	// Usa o primeiro contato ativo, pela ordem de CODCONTATO
        	DynamicVO contatoVO = contatos.iterator().next();
        	
        	if(StringUtils.isNotEmpty(contatoVO.asString("NOMECONTATO"))){
	        	xmlBody.append("            <tms:NomeContato>").append(StringUtils.replaceAccentuatedChars(contatoVO.asString("NOMECONTATO")).trim()).append("</tms:NomeContato>");
	        } else {
	        	throw new Exception(String.format("Para parceiros PJ é necessário informar o nome do contato para o parceiro %s", parceiroVO.asString("NOMEPARC")));
	        }
	        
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
	        	xmlBody.append("            <tms:EmailContato>").append(contatoVO.asString("EMAIL").trim()).append("</tms:EmailContato>");
	        } else {
	        	throw new Exception(String.format("Para parceiros PJ é necessário informar o email do contato %s", contatoVO.asString("NOMECONTATO")));
	        }
	        
	        // The contact's birth date is optional and is sent as nil when absent.
	        if(contatoVO.asTimestamp("DTNASC") != null){
	        	xmlBody.append("            <tms:DataNascimentoContato>").append(yyyyMMdd.format(contatoVO.asTimestamp("DTNASC"))).append("</tms:DataNascimentoContato>");
	        } else {
	        	xmlBody.append("            <tms:DataNascimentoContato i:nil=\"true\"/>");
	        }
        }
        
        xmlBody.append("            <tms:RGContato i:nil=\"true\"/>");
        xmlBody.append("            <tms:OrgaoEmissorRgContato i:nil=\"true\"/>");
        
        xmlBody.append("         </tms:transportador>");
        xmlBody.append("      </tms:CadastrarAtualizarTransportador>");
        xmlBody.append("   </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");
        
        // AMBIENTETARGET "P" selects the production URL; any other value, including null, goes to
        // the test environment.
        String responseSoap = post("P".equals(configVO.asString("AMBIENTETARGET")) ? URL_PRODUCAO : URL_HOMOLOGACAO, "CadastrarAtualizarTransportador", xmlBody.toString());
    
        Document docResponse = null;
        
		// A response that cannot be parsed as XML is rethrown unchecked with the cause kept.
		try {
			docResponse = XMLUtils.buildDocumentFromString(responseSoap);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
		}
		
		Element rootResponse = docResponse.getRootElement();
		
		// The service can answer normally yet report a business error inside the result; a
		// non-empty message is raised as an exception and the raw response is returned only when
		// there is none.
		String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CadastrarAtualizarTransportadorResponse//CadastrarAtualizarTransportadorResult//Erro//MensagemErro");

		if (StringUtils.isNotEmpty(msgErro)) {
			throw new Exception(msgErro);
		}
		
		return responseSoap;
    }
	
}

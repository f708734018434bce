package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Builds SOAP requests for the Target freight service, posts them and reads the replies. The
 * configuration VO supplies the Target user, password, environment flag and XML log flag.
 */
public class TargetHelper {

	public static String URL_HOMOLOGACAO = "https://dev.transportesbra.com.br/frete/TMS/FreteService.svc";
	public static String URL_PRODUCAO = "https://www.transportesbra.com.br/frete/TMS/FreteService.svc";
	/**
	 * SimpleDateFormat is not thread-safe, and this single static instance is shared by every
	 * TargetHelper and every thread that parses a cancellation date.
	 */
	private static final SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	private EntityFacade dwfEntityFacade;
	private DynamicVO configVO;
	
	/**
	 * Cancels the freight contract at Target first and then clears the local afretamento. Once the
	 * remote call succeeds it cannot be rolled back here, so a local failure is reported by e-mail
	 * and rethrown.
	 */
	public void cancelarContrato(final JapeSession.SessionHandle hnd, final DynamicVO afretamentoVO, String motivo, BigDecimal usuarioLogado) throws Exception {
		// This local configVO hides the field of the same name; this method always reads
		// configuration row 1 of TmsConfiguracao.
		DynamicVO configVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

		if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
			throw new Exception("Não foi possível localizar o número da viagem para o cancelamento.");
		}
		final DynamicVO pagamentoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", new Object[]{afretamentoVO.asBigDecimal("CODPGTO")});
		// Only payments of type CT go to Target. Because of this check, the later PPB test when
		// choosing CODTIPCOB can never be true, so that finder always uses
		// IPamcardConstantes.ADIANTAMENTO_FRETE.
		if (!"CT".equals(pagamentoVO.asString("TIPO")) ) {
			throw new Exception("Forma de pagamento não é do Target, não será possível cancelar.");
		}

		StringBuffer xmlBody = new StringBuffer();
		xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
		xmlBody.append("  <soapenv:Header/>");
		xmlBody.append("  <soapenv:Body>");
		xmlBody.append("    <tms:CancelarOperacaoTransporte>");
		xmlBody.append("      <tms:auth>");
		xmlBody.append("        <tms:Usuario>").append(escaparXml(configVO.asString("USUARIOTARGET"))).append("</tms:Usuario>");
		xmlBody.append("        <tms:Senha>").append(escaparXml(configVO.asString("SENHATARGET"))).append("</tms:Senha>");
		xmlBody.append("        <tms:Token i:nil=\"true\"/>");
		xmlBody.append("      </tms:auth>");
		xmlBody.append("      <tms:cancelamentoOperacaoRequest>");
		xmlBody.append("        <tms:IdOperacao>").append(escaparXml(pagamentoVO.asString("IDCONTRATO"))).append("</tms:IdOperacao>");
		xmlBody.append("        <tms:MotivoCancelamento>").append(escaparXml(StringUtils.replaceAccentuatedChars(motivo))).append("</tms:MotivoCancelamento>");
		xmlBody.append("      </tms:cancelamentoOperacaoRequest>");
		xmlBody.append("    </tms:CancelarOperacaoTransporte>");
		xmlBody.append("  </soapenv:Body>");
		xmlBody.append("</soapenv:Envelope>");
		// Logging the envelope is optional and controlled by IMPXMLLOGTARGET = S.
		if ("S".equals(configVO.asString("IMPXMLLOGTARGET"))) {
			// A senha não vai para o log
			System.out.println("Envio CancelarOperacaoTransporte: " + xmlBody.toString().replaceAll("(?s)<tms:Senha>.*?</tms:Senha>", "<tms:Senha>****</tms:Senha>"));
		}
		// AMBIENTETARGET = P sends to production; any other value, including null, sends to the
		// homologation URL.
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
		// An empty or missing MensagemErro counts as success; the only failure signal from the
		// service is this node.
		String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//CancelarOperacaoTransporteResult//Erro//MensagemErro");
		if (StringUtils.isNotEmpty(msgErro)) {
			throw new Exception("Não foi possível cancelar o contrato de frete.\n\nMensagem retornada pela Target: "+ new String(msgErro.getBytes("UTF-8"), "UTF-8"));
		}
		
		//Atualizar o NUCIOT pra nulo, preencher uma observação e definir o status CC.
		final String protocolo = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//CancelarOperacaoTransporteResult//ProtocoloCancelamento");
		// The local update runs in its own transaction, after Target has already cancelled the
		// operation. If it fails, the protocol number goes into the e-mail and the exception so
		// the record can be fixed by hand.
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {			
				@Override
				public void doWithTx() throws Exception {
					// The payment is read again inside the transaction so the changes are saved
					// through the persistent entity and not through the copy read before the call.
					PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTO"));				
					DynamicVO pagamentoVO = (DynamicVO)persistentPagamento.getValueObject();
					pagamentoVO.setProperty("OBSERVACAO", XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//CancelarOperacaoTransporteResult//IdCancelamentoOperacaoTransporte"));
					
					PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT")});
					// The caller's afretamentoVO is changed in place, so the caller sees NUCIOT
					// and CODPGTO as null and STATUSPGTO as CC even if the transaction later
					// fails.
					afretamentoVO.setProperty("NUCIOT", null);
					afretamentoVO.setProperty("CODPGTO", null);
					afretamentoVO.setProperty("STATUSPGTO", "CC");
					persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
					String strDtCancelamento = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelarOperacaoTransporteResponse//CancelarOperacaoTransporteResult//DataCancelamento");
					// DataCancelamento must match yyyy-MM-dd'T'HH:mm:ss, for example
					// 2020-01-31T14:05:00. Extra text after the seconds is ignored, but a missing
					// or null value throws and lands in the e-mail path.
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
		for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
			// NUFIN of zero or less means the item has no financial record to reverse.
			if (itemAftVO.asInt("NUFIN") > 0) {
				DynamicVO finVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", itemAftVO.asBigDecimal("NUFIN"));
				PagBemHelper.estornar(hnd, this.dwfEntityFacade, this.dwfEntityFacade.getJdbcWrapper(), finVO, usuarioLogado);
			}
		}
	}
	
	/**
	 * Escapes the five XML special characters for text content. Null is returned as null, which
	 * StringBuffer.append writes as the text "null".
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
	 * Queues one message for every user with PODEALTERARPEF = S who has an e-mail. If no user has
	 * an e-mail, nothing is queued and no error is raised.
	 */
	private void enviarEmail(JapeSession.SessionHandle hnd, final String mensagem, final BigDecimal usuarioLogado) throws Exception {
		hnd.execWithTX(new JapeSession.TXBlock(){ public void doWithTx() throws Exception {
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
				if (i == 0) {
					DynamicVO emailFilaVO = (DynamicVO)TargetHelper.this.dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
					emailFilaVO.setProperty("ASSUNTO", "Falha ao baixar financeiro de afretamento");
					// Encoding to ISO-8859-1 and decoding again replaces characters outside that
					// charset with '?'. For example, "ç" is kept but "€" becomes "?".
					emailFilaVO.setProperty("MENSAGEM", new String(mensagem.getBytes("ISO-8859-1"),"ISO-8859-1").toCharArray());
					emailFilaVO.setProperty("EMAIL", email.trim());
					emailFilaVO.setProperty("CODUSUREMET", usuarioLogado);
					emailFilaVO.setProperty("TIPOENVIO", "E");
					emailFilaVO.setProperty("CODCON", BigDecimal.ZERO);
					emailFilaVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
					emailFilaVO.setProperty("STATUS", "Pendente");
					PersistentLocalEntity emailEntity = TargetHelper.this.dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailFilaVO);
					emailFilaVO = (DynamicVO)emailEntity.getValueObject();
					// CODFILA is generated on insert and read back so the following recipients can
					// be attached to the same queue entry.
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
	 * Sends the partner to Target as a participant; Instrucao 1 is sent as is. The partner must
	 * have an address (CODEND > 0) and a neighbourhood (CODBAI > 0), otherwise it fails before any
	 * request is made.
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
		// TIPPESSOA F maps to 1; every other value, including null, maps to 2.
		xmlBody.append("            <tms:IdDmTipoPessoa>").append("F".equals(parceiroVO.asString("TIPPESSOA")) ? "1" : "2").append("</tms:IdDmTipoPessoa>");
		xmlBody.append("            <tms:Nome>").append(escaparXml(parceiroVO.asString("NOMEPARC"))).append("</tms:Nome>");
		xmlBody.append("            <tms:RazaoSocial>").append(escaparXml(StringUtils.getNullAsEmpty(parceiroVO.asString("RAZAOSOCIAL")))).append("</tms:RazaoSocial>");
		xmlBody.append("            <tms:CPFCNPJ>").append(escaparXml(parceiroVO.asString("CGC_CPF"))).append("</tms:CPFCNPJ>");
		String endereco = "", bairro = "";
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
				// The number must be numeric after accents are removed. The message tells users to
				// enter 0 when there is no number.
				if (!StringUtils.isNumeric(nroEndereco)) {
					throw new Exception(String.format("Campo Número do Endereço do Parceiro %s-%s deve possuir apenas números. Caso não tenha número, informar 0.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
				}
				xmlBody.append("            <tms:NumeroEndereco>").append(escaparXml(nroEndereco)).append("</tms:NumeroEndereco>");
				// The neighbourhood name is cut to its first 30 characters after accents are
				// removed.
				xmlBody.append("            <tms:Bairro>").append(escaparXml(StringUtils.left(StringUtils.replaceAccentuatedChars(bairro), 30))).append("</tms:Bairro>");
				xmlBody.append("            <tms:CEP>").append(escaparXml(StringUtils.getNullAsEmpty(parceiroVO.asString("CEP")))).append("</tms:CEP>");
				// The IBGE code is read through the Cidade reference and is not escaped; a null
				// value is written as "null".
				xmlBody.append("            <tms:MunicipioCodigoIBGE>").append(parceiroVO.asBigDecimal("Cidade.CODMUNFIS")).append("</tms:MunicipioCodigoIBGE>");
				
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
					// Only digits are kept, so "(11) 9876-5432" becomes "1198765432". The FAX
					// field is sent as the mobile number.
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
				
				// Unlike the cancellation, this request and its reply are never logged.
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
				
				// The raw SOAP reply is returned for the caller to read.
				return responseSoap;
			}
			throw new Exception(String.format("Não foi informado o bairro para o parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
		}
		throw new Exception(String.format("Não foi informado o endereço para o parceiro %s-%s", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
	}
}

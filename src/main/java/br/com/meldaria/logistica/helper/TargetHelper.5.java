package br.com.meldaria.logistica.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;

import org.jdom.Document;
import org.jdom.Element;

public class TargetHelper {
    public static String URL_HOMOLOGACAO = "https://dev.transportesbra.com.br/frete/TMS/FreteService.svc";
    public static String URL_PRODUCAO = "https://www.transportesbra.com.br/frete/TMS/FreteService.svc";
    public static String URL_HOMOLOGACAO_ANULACAO = "https://dev.transportesbra.com.br/targetservices/target/tms/TMSService.svc/soap";
    public static String URL_PRODUCAO_ANULACAO = "https://www.transportesbra.com.br/targetservices/target/tms/TMSService.svc/soap";

    private EntityFacade dwfEntityFacade;
    private DynamicVO configVO;

    /**
     * Declares the transport operation for the given contract number. It throws when the reply is
     * not XML or carries an error message, and otherwise returns the reply's root element.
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

        xmlBody.append("        <tms:IdOperacaoTransporte>").append(nroContrato).append("</tms:IdOperacaoTransporte>");

        xmlBody.append("      </tms:declaracao>");

        xmlBody.append("    </tms:DeclararOperacaoTransporte>");
        xmlBody.append("  </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        // "P" selects the production endpoint. Any other value, including null, sends the request
        // to the homologation endpoint.
        String responseSoap = post("P".equals(this.configVO.asString("AMBIENTETARGET")) ? URL_PRODUCAO : URL_HOMOLOGACAO, "DeclararOperacaoTransporte", xmlBody.toString());
        Document docResponse = null;
        try {
            docResponse = XMLUtils.buildDocumentFromString(responseSoap);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Erro no retorno do serviço. Não foi retornado um xml válido.", e);
        }

        // A response that parses as XML but has no error node gives an empty message, so it is
        // treated as success.
        Element rootResponse = docResponse.getRootElement();
        String msgErro = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CadastrarAtualizarOperacaoTransporteResponse//CadastrarAtualizarOperacaoTransporteResult//Erro//MensagemErro");
        if (StringUtils.isNotEmpty(msgErro)) {
            throw new Exception("Não foi possível declarar o contrato de frete " + nroContrato + ".\n\nMensagem retornada pela Target: " + msgErro);
        }

        return rootResponse;
    }

    /**
     * Annuls the transport operation for the given contract number on the separate annulment
     * endpoint. It returns the reply's root element.
     */
    private Element anularOperacao(String nroContrato) throws Exception {
        StringBuilder xmlBody = new StringBuilder();
        xmlBody.append(
                "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\" xmlns:tar=\"http://schemas.datacontract.org/2004/07/TARGET.VectioFrete.Application.WCF.Contracts.External\">");
        // This service takes its identification and token in the SOAP header, not in an auth
        // element in the body.
        xmlBody.append("  <soapenv:Header>");

        xmlBody.append("    <Identification>").append(this.configVO.asString("USUARIOTARGET")).append("</Identification>");
        xmlBody.append("    <Token>").append(this.configVO.asString("SENHATARGET")).append("</Token>");
        xmlBody.append("  </soapenv:Header>");
        xmlBody.append("  <soapenv:Body>");
        xmlBody.append("    <tem:AnularOperacao>");
        xmlBody.append("      <tem:anulacaoRequest>");

        xmlBody.append("        <tar:IdOperacaoTransporte>").append(nroContrato).append("</tar:IdOperacaoTransporte>");

        xmlBody.append("      </tem:anulacaoRequest>");
        xmlBody.append("    </tem:AnularOperacao>");
        xmlBody.append("  </soapenv:Body>");
        xmlBody.append("</soapenv:Envelope>");

        // This call passes an extra SOAPAction prefix because the annulment endpoint is a
        // different service from the freight service.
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
     * Asks the service whether the partner's RNTRC is active and whether it is equated to TAC. It
     * throws when the RNTRC is empty, when the service reports an error, or when the RNTRC is
     * inactive.
     */
    public boolean transportadorIsTac(DynamicVO parceiroVO) throws Exception {
        // The RNTRC is required before any request is sent, so a partner without it fails locally
        // with its code and name in the message.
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

        // Only the literal "false" stops here. A missing RNTRCAtivo node lets the method go on.
        if ("false".equals(RNTRCAtivo)) {
            throw new Exception(String.format("Não será possível emitir o pedágio ou CIOT para o parceiro %s-%s. RNTC consta como inativo.", parceiroVO.asBigDecimal("CODPARC"), parceiroVO.asString("NOMEPARC")));
        }

        // Any value other than "true", ignoring case, including a missing node, counts as not TAC.
        return "true".equalsIgnoreCase(equiparadoTAC);
    }

    private void baixarFinanceiro(JapeSession.SessionHandle hnd, BigDecimal nuFin, BigDecimal usuarioLogado) throws Exception {
        // Everything inside runs in its own transaction on the given session handle.
        hnd.execWithTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                try {
                    Timestamp dtBaixa = TimeUtils.getNow();
                    // Set before any lookup or settlement so that the settlement called below
                    // already sees the flag.
                    JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.TRUE);
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    // All three settings are checked before any record is touched, so a missing
                    // setting fails without changing the financial record.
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
                    finVO.setProperty("CODTIPTIT", configVO.asBigDecimal("CODTIPTITTAR"));
                    finVO.setProperty("CODCTABCOINT", ctaBancariaVO.asBigDecimal("CODCTABCOINT"));
                    finVO.setProperty("CODBCO", ctaBancariaVO.asBigDecimal("CODBCO"));
                    // The title type, bank account and bank are written to the financial record
                    // before the settlement data is built, so the settlement works from the
                    // configured account.
                    persistent.setValueObject((EntityVO) finVO);
                    BaixaHelper helper = new BaixaHelper(nuFin, usuarioLogado);
                    DadosBaixa dadosBaixa = helper.montaDadosBaixa(dtBaixa, false, false);
                    DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
                    dadosAdicionais.setCodTipoOperacao(configVO.asBigDecimal("CODTIPOPERBAITAR"));
                    dadosBaixa.getDadosBancarios().setCodConta(configVO.asBigDecimal("CODCTABCOINTTAR"));
                    helper.baixar(dadosBaixa);
                    // A settlement that only raised limit-release requests counts as a failure,
                    // and the exception makes it surface to the caller.
                    if (helper.hasLiberacoesPendentes()) {
                        throw new Exception("Não foi possível realizar a baixa do financeiro, pois foi solicitado liberação de limites.");
                    }
                } finally {
                    // Runs whether the settlement succeeds or throws, so the flag that skips the
                    // financial validation never stays set on the session after this block.
                    JapeSession.putProperty("ignorar.validacao.financeiro.pef", Boolean.FALSE);
                }

            }
        });
    }

    /**
     * Confirms payment of one installment with the service, then settles the financial record
     * nuFin. It returns the Mensagem text from the response.
     */
    public String pagarParcela(JapeSession.SessionHandle hnd, DynamicVO afretamentoVO, String idParcela, BigDecimal nuFin, BigDecimal usuarioLogado) throws Exception {
        // The credentials, environment and log setting for this request are read from the
        // TmsConfiguracao record with key 1, loaded again on every call.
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

        // The request is printed only when the log setting is "S". The password is masked first,
        // but only when it is not empty, because replacing an empty password would match the empty
        // Senha element.
        if ("S".equals(configVO.asString("IMPXMLLOGTARGET"))) {
            // password is masked before the request is logged
            String xmlLog = xmlBody.toString();
            String senha = configVO.asString("SENHATARGET");
            if (StringUtils.isNotEmpty(senha)) {
                xmlLog = xmlLog.replace("<tms:Senha>" + senha + "</tms:Senha>", "<tms:Senha>****</tms:Senha>");
            }
            System.out.println("Envio PagarParcelaIndividual: " + xmlLog);
        }

        // The response is returned as raw text and parsed here. A reply that is not XML becomes a
        // RuntimeException with the parse error as its cause.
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
            // Converting to UTF-8 bytes and decoding them as UTF-8 again gives back the same text.
            throw new Exception("Não foi possível confirmar o pagamento da parcela do contrato de frete.\n\nMensagem retornada pela Target: " + new String(msgErro.getBytes("UTF-8"), "UTF-8"));
        }

        // The payment is already confirmed remotely at this point, so a failed settlement cannot
        // be undone here. The message carries company, load order and the financial unique number
        // so the settlement can be finished by hand, and it is emailed before being thrown so the
        // notice goes out even though the caller sees an exception.
        try {
            baixarFinanceiro(hnd, nuFin, usuarioLogado);
        } catch (Exception e) {
            e.printStackTrace();

            String mensagem = String.format("Foi efetivada a viagem/contrato da Empresa %s e Ordem de carga %s na Target, porém não foi possível realizar a baixa no sistema.\nA baixa precisará ser feita manualmente, número único financeiro %s.\nMensagem ao baixar: %s", afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), nuFin, e.getMessage());
            this.enviarEmail(hnd, mensagem, usuarioLogado);
            throw new Exception(mensagem);
        }

        return XMLUtils.SimpleXPath.getNodeText(rootResponse, "//PagarParcelaIndividualResponse//PagarParcelaIndividualResult//Mensagem");
    }
}

package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.IPamcardConstantes;
import br.com.meldaria.logistica.helper.RepomHelper;
import br.com.meldaria.logistica.helper.SoapHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import org.jdom.Document;
import org.jdom.Element;

public class IntegracaoService {

    /**
     * Interrupts the Repom contract of a confirmed freight (afretamento). It first checks the
     * freight and its payment, then sends InterrompeContrato. After a successful reply it records
     * the protocol, marks the payment status and reverses and settles the linked advance financial
     * entries. The outcome text is returned in the "mensagem" element of the response body.
     */
    public void interromperContratoRepom() throws Exception {

        ServiceContext ctx = ServiceContext.getCurrent();

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
            BigDecimal codMotivo = XMLUtils.getAttributeAsBigDecimal(paramsElem, "motivo");
            String observacao = XMLUtils.getContentChildAsString(paramsElem, "observacao");

            // The logged-in user is the one recorded on the reversal and the settlement.
            BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            PersistentLocalEntity persistentAfretamento;
            DynamicVO afretamentoVO;
            persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
                    new Object[] { codEmp, ordemCarga, codAft });
            afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
            // Only confirmed freights with a payment record (CODPGTO) can be interrupted.
            if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
                throw new Exception("O afretamento deve estar confirmado.");
            }
            if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
                throw new Exception("Afretamento sem número de contrato, não será possível cancelar.");
            }

            PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento",
                    afretamentoVO.asBigDecimal("CODPGTO"));
            DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();
            // The payment record must be of type "CR". Other payment types are rejected here.
            if (!"CR".equals(pagamentoVO.asString("TIPO"))) {
                throw new Exception("Apenas contratos da Repom podem ser interrompido por esta opção.");
            }

            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
                    new Object[] { codEmp, ordemCarga });
            // The integration settings are always read from the TmsConfiguracao row with key 1.
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
                    BigDecimal.ONE);

            // free text goes into the inner XML, so its markup characters are escaped
            String observacaoXml = observacao == null ? null
                    : observacao.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append(
                    "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomIntegracaoWs/Integracao\">");
            xmlBody.append("    <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("		<int:InterrompeContrato>");
            xmlBody.append("			<int:strCliente>").append(configVO.asString("CODCLIENTEREP"))
                    .append("</int:strCliente>");
            xmlBody.append("			<int:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP"))
                    .append("</int:strAssinaturaDigital>");
            xmlBody.append("			<int:strXmlIn>");
            // The inner request travels as text inside strXmlIn, so it is wrapped in CDATA rather
            // than sent as nested elements.
            xmlBody.append("				<![CDATA[<interrompe_contrato>");
            xmlBody.append("			        <processo_transporte_codigo>")
                    .append(afretamentoVO.asString("IDCONTRATOPGTO")).append("</processo_transporte_codigo>");
            xmlBody.append("			        <processo_cliente_codigo>")
                    .append(afretamentoVO.asBigDecimal("CODPGTO").toString()).append("</processo_cliente_codigo>");
            // A company without a Repom branch code is sent as "0".
            xmlBody.append("			        <processo_cliente_filial_codigo_cliente>")
                    .append(ordemCargaVO.asString("Empresa.CODEMPREPOM") == null ? "0"
                            : ordemCargaVO.asString("Empresa.CODEMPREPOM"))
                    .append("</processo_cliente_filial_codigo_cliente>");
            xmlBody.append("			        <motivo>").append(codMotivo).append("</motivo>");
            xmlBody.append("			        <observacao>").append(observacaoXml).append("</observacao>");
            xmlBody.append("				</interrompe_contrato>]]>");
            xmlBody.append("			</int:strXmlIn>");
            xmlBody.append("			<int:strXmlErr/>");
            xmlBody.append("		</int:InterrompeContrato>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            // Request logging is on only when IMPXMLLOGREP is "S". Every occurrence of the
            // signature value is replaced by "****" before printing.
            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                // the digital signature is masked before logging
                String assinatura = configVO.asString("ASSINATURAREP");
                String xmlLog = xmlBody.toString();
                if (assinatura != null && !assinatura.isEmpty()) {
                    xmlLog = xmlLog.replace(assinatura, "****");
                }
                System.out.println("Envio InterrompeContrato: " + xmlLog);
            }

            // AMBIENTEREP "P" selects the production host. Any other value, including null, goes
            // to the QA host.
            String retorno = SoapHelper.sendSoapRequest(
                    "P".equals(configVO.asString("AMBIENTEREP"))
                            ? "https://www.repom.com.br/repomintegracaows/integracao/integracao.asmx"
                            : "https://qa.repom.com.br/repomintegracaows/integracao/integracao.asmx",
                    "http://www.repom.com.br/RepomIntegracaoWs/Integracao/InterrompeContrato", xmlBody.toString());

            if (retorno == null) {
                throw new Exception("Não foi retornado resultado pelo Repom.");
            }
            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Retorno InterrompeContrato: " + retorno);
            }

            final Document response = XMLUtils.buildDocumentFromString(retorno);
            final Element rootResponse = response.getRootElement();

            String result = XMLUtils.SimpleXPath.getNodeText(rootResponse,
                    "//InterrompeContratoResponse//InterrompeContratoResult");

            // Any result other than the literal "true" fails, including a missing node. If the
            // reply carries no erro nodes, the message after "Retorno Repom: " is empty.
            if (!"true".equals(result)) {
                StringBuffer mensagem = new StringBuffer();
                Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
                for (Element erro : erros) {
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_descricao");
                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                }

                throw new Exception("Retorno Repom: " + mensagem.toString());

            }

            String strVltRecuperado = XMLUtils.SimpleXPath.getNodeText(rootResponse,
                    "//InterrompeContratoResponse//strXmlOut//interrompe_contrato//valor_recuperado");
            String dataPagamento = XMLUtils.SimpleXPath.getNodeText(rootResponse,
                    "//InterrompeContratoResponse//strXmlOut//interrompe_contrato//valor_recuperado_data_vencimento");
            String tipo = XMLUtils.SimpleXPath.getNodeText(rootResponse,
                    "//InterrompeContratoResponse//strXmlOut//interrompe_contrato//interrupcao_tipo");
            String protocolo = XMLUtils.SimpleXPath.getNodeText(rootResponse,
                    "//InterrompeContratoResponse//strXmlOut//interrompe_contrato//protocolo_interrupcao");

            final StringBuffer msgBuf = new StringBuffer();
            // The message uses <br> breaks. tipo "1" and "2" add a total or partial line, and any
            // other value adds none.
            msgBuf.append("Interrupção realizada.<br>Protocolo: " + protocolo);
            if ("1".equals(tipo)) {
                msgBuf.append("<br>Interrupção Total.");
            } else if ("2".equals(tipo)) {
                msgBuf.append("<br>Interrupção Parcial.");
            }
            msgBuf.append("<br>Valor recuperado: " + strVltRecuperado);
            msgBuf.append("<br>Data Pagamento: " + dataPagamento);

            // From here on the contract is already interrupted at Repom, so local failures are not
            // rethrown. Their message is appended to the reply instead, and the caller still sees
            // the protocol and the recovered value.
            try {
                // Final copies let the anonymous TXBlock capture these locals.
                final DynamicVO afretamentoVOf = afretamentoVO;
                final DynamicVO pagamentoVOf = pagamentoVO;
                final String protocoloStr = protocolo;
                final PersistentLocalEntity persistentPagamentof = persistentPagamento;
                final PersistentLocalEntity persistentAfretamentof = persistentAfretamento;

                // The payment message, the protocol and STATUSPGTO are saved in their own
                // transaction before the financial reversal runs. A failure in the reversal loop
                // below therefore leaves these updates in place.
                hnd.execWithTX(new JapeSession.TXBlock() {

                    @Override
                    public void doWithTx() throws Exception {

                        pagamentoVOf.setProperty("MENSAGEM", msgBuf.toString());
                        pagamentoVOf.setProperty("PROTOCOLOINTERRUP", protocoloStr);

                        persistentPagamentof.setValueObject((EntityVO) pagamentoVOf);

                        afretamentoVOf.setProperty("STATUSPGTO", "CI");

                        persistentAfretamentof.setValueObject((EntityVO) afretamentoVOf);

                    }
                });

                // This throws if valor_recuperado was absent or not numeric. The outer catch turns
                // that into the "falha ao realizar o estorno" note, after the status update has
                // already been saved.
                BigDecimal valorRecuperado = new BigDecimal(strVltRecuperado);

                final Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade
                        .findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento",
                                "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
                                new Object[] { afretamentoVO.asBigDecimal("CODEMP"),
                                        afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"),
                                        IPamcardConstantes.ADIANTAMENTO_FRETE }));

                for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
                    // Only items with a financial entry (NUFIN above zero) are reversed and
                    // settled. Items without one are skipped.
                    if (itemAftVO.asInt("NUFIN") > 0) {
                        DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
                                itemAftVO.asBigDecimal("NUFIN"));
                        // Each entry is reversed first and then settled again with the recovered
                        // amount. The same valorRecuperado is passed for every matching item, so
                        // two advance items would both be settled with, for example, 120.00.
                        RepomHelper.estornar(hnd, dwfEntityFacade, jdbc, finVO, usuarioLogado);

                        RepomHelper.baixarFinanceiro(hnd, itemAftVO.asBigDecimal("NUFIN"), usuarioLogado, configVO,
                                null, valorRecuperado);
                    }
                }

            } catch (Exception e) {
                msgBuf.append("<br><br>Contrato Interrompido, porém houve falha ao realizar o estorno do financeiro no meldaria, mensagem: "
                        + e.getMessage());
            }

            // Sent as CDATA because the message contains markup.
            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", msgBuf.toString());

        } finally {
            // The JDBC session is closed before the Jape session, on success and on failure alike.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Authorizes payment of the freight's Repom contract through AutorizaPagamento. It applies the
     * same confirmed-status and payment-type checks as the interruption. Nothing is written
     * locally, and a successful call returns no content.
     */
    public void autorizaPagamentoRepom() throws Exception {

        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            XMLUtils.getAttributeAsBigDecimal(paramsElem, "codMovimento");
            XMLUtils.getAttributeAsBigDecimal(paramsElem, "valorMovimento");

            PersistentLocalEntity persistentAfretamento;

            persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento",
                    new Object[] { codEmp, ordemCarga, codAft });
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
            if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
                throw new Exception("O afretamento deve estar confirmado.");
            }
            if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
                throw new Exception("Afretamento sem número de contrato, não será possível cancelar.");
            }

            DynamicVO pagamentoPamcardVO = (DynamicVO) dwfEntityFacade
                    .findEntityByPrimaryKeyAsVO("TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTO"));
            if (!"CR".equals(pagamentoPamcardVO.asString("TIPO"))) {
                throw new Exception("Apenas contratos da Repom podem ser interrompido por esta opção.");
            }

            BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", usuarioLogado);
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
                    BigDecimal.ONE);

            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append(
                    "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomIntegracaoWs/Integracao\">");
            xmlBody.append("    <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("		<int:AutorizaPagamento>");
            xmlBody.append("			<int:strCliente>").append(configVO.asString("CODCLIENTEREP"))
                    .append("</int:strCliente>");
            xmlBody.append("			<int:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP"))
                    .append("</int:strAssinaturaDigital>");
            xmlBody.append("			<int:strXmlIn>");
            xmlBody.append("				<![CDATA[<autoriza_contratos>");
            xmlBody.append("			        <autoriza_contrato>");
            // The contract is authorized with zero days.
            xmlBody.append("			            <dias>0</dias>");
            // The login name of the current user is sent as the authorizing user.
            xmlBody.append("			            <usuario>").append(usuarioVO.asString("NOMEUSU"))
                    .append("</usuario>");
            xmlBody.append("			            <contrato_codigo>").append(afretamentoVO.asString("IDCONTRATOPGTO"))
                    .append("</contrato_codigo>");
            xmlBody.append("			        </autoriza_contrato>");
            xmlBody.append("				</autoriza_contratos>]]>");
            xmlBody.append("			</int:strXmlIn>");
            xmlBody.append("			<int:strXmlErr/>");
            xmlBody.append("		</int:AutorizaPagamento>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            // Logging here also depends on IMPXMLLOGREP being "S", and the signature is masked the
            // same way as in the interruption.
            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                // the digital signature is masked before logging
                String assinatura = configVO.asString("ASSINATURAREP");
                String xmlLog = xmlBody.toString();
                if (assinatura != null && !assinatura.isEmpty()) {
                    xmlLog = xmlLog.replace(assinatura, "****");
                }
                System.out.println("Envio AutorizaPagamento: " + xmlLog);
            }

            String retorno = SoapHelper.sendSoapRequest(
                    "P".equals(configVO.asString("AMBIENTEREP"))
                            ? "https://www.repom.com.br/repomintegracaows/integracao/integracao.asmx"
                            : "https://qa.repom.com.br/repomintegracaows/integracao/integracao.asmx",
                    "http://www.repom.com.br/RepomIntegracaoWs/Integracao/AutorizaPagamento", xmlBody.toString());

            if (retorno == null) {
                throw new Exception("Não foi retornado resultado pelo Repom.");
            }
            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Retorno AutorizaPagamento: " + retorno);
            }

            final Document response = XMLUtils.buildDocumentFromString(retorno);
            final Element rootResponse = response.getRootElement();

            String result = XMLUtils.SimpleXPath.getNodeText(rootResponse,
                    "//AutorizaPagamentoResponse//AutorizaPagamentoResult");

            if ("true".equals(result)) {
                XMLUtils.SimpleXPath.getNodeText(rootResponse,
                        "//AutorizaPagamentoResponse//strXmlOut//autoriza_contratos//autoriza_contrato//codigo_contrato");
                XMLUtils.SimpleXPath.getNodeText(rootResponse,
                        "//AutorizaPagamentoResponse//strXmlOut//autoriza_contratos//autoriza_contrato//valor_final");
                XMLUtils.SimpleXPath.getNodeText(rootResponse,
                        "//AutorizaPagamentoResponse//strXmlOut//autoriza_contratos//autoriza_contrato//data_pagamento");
            } else {

                StringBuffer mensagem = new StringBuffer();
                Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
                for (Element erro : erros) {
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_descricao");
                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                }

                // A non-"true" result fails only when at least one error line was built. Without
                // erro nodes the call returns normally.
                if (StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
                    throw new Exception("Retorno Repom: " + mensagem.toString());
                }

            }

        } finally {
            // Only the Jape session is opened here, so only it is closed.
            JapeSession.close(hnd);
        }
    }

    /**
     * Validates the freight's toll value against the toll Repom reports for the trip's route and
     * the vehicle's axle count. It only throws on a mismatch or missing setup and writes nothing.
     */
    public void consultarValorPedagioRepom() throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            DynamicVO afretamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsAfretamento",
                    new Object[] { codEmp, ordemCarga, codAft });

            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
                    new Object[] { codEmp, ordemCarga });

            // The route is required before any other check, because the Repom route codes and the
            // toll lookup depend on it.
            if (ordemCargaVO.asBigDecimal("CODROTA") == null) {
                throw new Exception("Rota precisa ser informada na viagem antes.");
            }

            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",
                    ordemCargaVO.asBigDecimal("CODVEICULO"));
            DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota",
                    ordemCargaVO.asBigDecimal("CODROTA"));

            // The itinerary rule is checked only when the trip has both NUPED and SEQROTEIRO. With
            // CALCULOPEDAGIO "NC", a positive toll is an error. A zero toll ends validation here,
            // before the Repom route association is checked.
            if (ordemCargaVO.asBigDecimal("NUPED") != null && ordemCargaVO.asBigDecimal("SEQROTEIRO") != null) {
                DynamicVO roteiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro", new Object[] {
                        ordemCargaVO.asBigDecimal("NUPED"), ordemCargaVO.asBigDecimal("SEQROTEIRO") });
                if ("NC".equals(roteiroVO.asString("CALCULOPEDAGIO"))) {
                    if (afretamentoVO.asDouble("VLRPEDAGIO") > 0) {
                        throw new Exception(
                                "Roteiro não permite o pagamento de pedágio e existe valor informado para o pedágio. Não será possível gerar o contrato CIOT.");
                    } else {
                        return;
                    }
                }
            }

            // Both the Repom route code and the Repom path code must be filled on the route.
            if (rotaVO.asBigDecimal("CODROTAREPOM") == null
                    || rotaVO.asBigDecimal("CODPERCURSOREPOM") == null) {
                throw new Exception(String.format(
                        "Rota %s precisa estar associada às rotas da Repom antes.", rotaVO.asBigDecimal("CODROTA")));
            }

            // A freight with STATUSLIBSEGAFT "LIBERADO" and no toll skips the Repom comparison.
            if ("LIBERADO".equals(afretamentoVO.asString("STATUSLIBSEGAFT"))
                    && afretamentoVO.asDouble("VLRPEDAGIO") == 0) {
                return;
            }

            // A vehicle without NUMEIXOS is looked up with zero axles.
            BigDecimal vlrPedagio = RepomHelper.getValorPedagio(rotaVO,
                    veiculoVO.asBigDecimalOrZero("NUMEIXOS"), null, null);
            // The comparison is exact on double values, and a null Repom value counts as zero. A
            // freight toll of 150.00 against 150.00 passes, while 150.00 against 148.50 throws. A
            // toll of 150.00 with no Repom value also throws.
            if (afretamentoVO.asDouble("VLRPEDAGIO") != BigDecimalUtil.getValueOrZero(vlrPedagio).doubleValue()) {
                throw new Exception(String.format(
                        "O valor do pedágio para esta Rota na Repom (%s) é diferente do valor do pedágio configurado para este afretamento(%s). Ajuste o valor do pedágio no afretamento antes.",
                        BigDecimalUtil.toCurrency(vlrPedagio),
                        BigDecimalUtil.toCurrency(afretamentoVO.asBigDecimalOrZero("VLRPEDAGIO"))));
            }

        } finally {

            // The session is closed on the early returns too.
            JapeSession.close(hnd);

        }
    }

}

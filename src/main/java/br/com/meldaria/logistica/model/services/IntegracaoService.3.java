package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.IPamcardConstantes;
import br.com.meldaria.logistica.helper.RepomHelper;
import br.com.meldaria.logistica.helper.SoapHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import org.jdom.Document;
import org.jdom.Element;

public class IntegracaoService {

    /**
     * Cancels the Repom payment contract of one freight hire (afretamento), keyed by the codEmp,
     * ordemCarga and codAft attributes of the params element. On success it marks the hire and its
     * payment as cancelled, then reverses the advance and toll financial entries.
     */
    public void cancelarContratoRepom() throws Exception {
        final ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            final Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            final PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            final DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            // This session flag is set before any check or remote call, so it stays in effect for
            // the reversals further down.
            JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

            // Only a confirmed hire can be cancelled, and it must carry a payment code. That code
            // is sent as processo_cliente_codigo and is later the key of the payment record.
            if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
                throw new Exception("O afretamento deve estar confirmado.");
            }

            if (afretamentoVO.asBigDecimal("CODPGTO") == null) {
                throw new Exception("Afretamento sem número de contrato, não será possível cancelar.");
            }

            final BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            final DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", usuarioLogado);
            final DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
            final DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            final StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:exp=\"http://www.repom.com.br/RepomWS/Expedicao\">");
            xmlBody.append("    <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("        <exp:CancelaContrato>");
            // The client code and the signature are written into the envelope without escaping. A
            // value holding a markup character would make the request malformed.
            xmlBody.append("\t\t    <exp:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</exp:strCliente>");
            xmlBody.append("\t\t    <exp:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</exp:strAssinaturaDigital>");
            // The contract is sent as text inside CDATA, so its tags are not part of the SOAP
            // envelope.
            xmlBody.append("\t\t\t<exp:strXmlIn><![CDATA[");
            xmlBody.append("\t\t\t    <Contrato>");

            xmlBody.append("\t\t\t        <cliente_codigo>").append(configVO.asString("CODCLIENTEREP")).append("</cliente_codigo>");
            xmlBody.append("\t\t\t        <processo_transporte_codigo>").append(afretamentoVO.asString("IDCONTRATOPGTO")).append("</processo_transporte_codigo>");
            xmlBody.append("\t\t\t        <processo_cliente_codigo>").append(afretamentoVO.asBigDecimal("CODPGTO").toString()).append("</processo_cliente_codigo>");
            // When the company of the load order has no Repom branch code, "0" is sent.
            xmlBody.append("\t\t\t        <filial_codigo_cliente>").append(ordemCargaVO.asString("Empresa.CODEMPREPOM") == null ? "0" : ordemCargaVO.asString("Empresa.CODEMPREPOM")).append("</filial_codigo_cliente>");
            xmlBody.append("\t\t\t        <login>").append(usuarioVO.asString("NOMEUSU")).append("</login>");
            xmlBody.append("\t\t\t    </Contrato>");

            xmlBody.append("\t\t\t]]></exp:strXmlIn>");
            xmlBody.append("\t\t\t<exp:strXmlOut/>");
            xmlBody.append("\t\t\t<exp:strXmlErr/>");
            xmlBody.append("\t\t</exp:CancelaContrato>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            // The signature is masked only in the logged copy. The request that is sent still
            // carries it.
            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                // the digital signature is a credential and is masked in the log
                String xmlLog = xmlBody.toString();
                String assinatura = configVO.asString("ASSINATURAREP");
                if (StringUtils.isNotEmpty(assinatura)) {
                    xmlLog = xmlLog.replace(assinatura, "****");
                }
                System.out.println("Envio CancelaContrato: " + xmlLog);
            }

            // AMBIENTEREP = "P" selects the production host. Any other value, including null,
            // selects the QA host.
            String retorno = SoapHelper.sendSoapRequest(
                    "P".equals(configVO.asString("AMBIENTEREP")) ? "https://www.repom.com.br/repomws/expedicao.asmx" : "https://qa.repom.com.br/repomws/expedicao.asmx",
                    "http://www.repom.com.br/RepomWS/Expedicao/CancelaContrato",
                    xmlBody.toString()
            );

            if (retorno == null) {
                throw new Exception("Não foi retornado resultado pelo Repom.");
            }

            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Retorno CancelaContrato: " + retorno);
            }

            final Document response = XMLUtils.buildDocumentFromString(retorno);
            final Element rootResponse = response.getRootElement();

            final String resultado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//CancelaContratoResponse//CancelaContratoResult");

            // When the result is not "true" but no erro node is found, the method returns without
            // error and changes nothing.
            if (!"true".equals(resultado)) {
                final StringBuffer mensagem = new StringBuffer();
                final Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
                for (Element erro : erros) {
                    // The path starts with "//", so it may search the whole document instead of
                    // the current erro node. Each line of the message is built as
                    // code-description.
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_descricao");
                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                }

                if (StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
                    throw new Exception("Retorno Repom: " + mensagem.toString());
                }
            } else {
                // The hire status and the payment cancel time are written in one transaction, and
                // only after Repom has confirmed the cancellation. The reversals below run outside
                // this transaction, so a failed reversal does not undo these two updates.
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        afretamentoVO.setProperty("STATUSPGTO", "CC");
                        persistentAfretamento.setValueObject((EntityVO) afretamentoVO);

                        final PersistentLocalEntity persistentPagamento = dwfEntityFacade.findEntityByPrimaryKey("TmsPagamentoAfretamento", afretamentoVO.asBigDecimal("CODPGTO"));
                        final DynamicVO pagamentoVO = (DynamicVO) persistentPagamento.getValueObject();

                        pagamentoVO.setProperty("DHCANCELA", TimeUtils.getNow());
                        persistentPagamento.setValueObject((EntityVO) pagamentoVO);
                    }
                });

                // Advance items are reversed first and toll items second. Only items with a
                // positive NUFIN, meaning a linked financial entry, are reversed.
                Collection<DynamicVO> itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
                                new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.ADIANTAMENTO_FRETE}));

                String mensagemProblema = "";

                for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
                    if (itemAftVO.asInt("NUFIN") > 0) {
                        // A failed reversal does not stop the loop. Its last non-empty message is
                        // collected, so the remaining entries are still tried.
                        try {
                            final DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", itemAftVO.asBigDecimal("NUFIN"));
                            RepomHelper.estornar(hnd, dwfEntityFacade, jdbc, finVO, usuarioLogado);
                        } catch (Exception e) {
                            e.printStackTrace();

                            if (StringUtils.isNotEmpty(mensagemProblema)) {
                                mensagemProblema = mensagemProblema + ", ";
                            }

                            mensagemProblema = mensagemProblema + ExceptionNavigator.getLastNotEmptyMessage(e);
                        }
                    }
                }

                // The same query is run again, this time for the toll charge type. Its results
                // reuse the advance variable.
                itensAfretamentoAdiantamento = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
                                new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"), afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.PEDAGIO_FRETE}));

                for (DynamicVO itemAftVO : itensAfretamentoAdiantamento) {
                    if (itemAftVO.asInt("NUFIN") > 0) {
                        try {
                            final DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", itemAftVO.asBigDecimal("NUFIN"));
                            RepomHelper.estornar(hnd, dwfEntityFacade, jdbc, finVO, usuarioLogado);
                        } catch (Exception e) {
                            e.printStackTrace();

                            if (StringUtils.isNotEmpty(mensagemProblema)) {
                                mensagemProblema = mensagemProblema + ", ";
                            }

                            mensagemProblema = mensagemProblema + ExceptionNavigator.getLastNotEmptyMessage(e);
                        }
                    }
                }

                // Every collected reversal failure is reported together, joined by ", ". The
                // status update above has already been committed by then.
                if (StringUtils.isNotEmpty(mensagemProblema)) {
                    throw new Exception(mensagemProblema);
                }
            }
        } finally {
            // The JDBC session is closed before the Jape session. Both closes are reached even
            // when the open or the lookups failed before these were assigned.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Queries Repom for the client's operations and copies each operation into an operacoes
     * element in the service response. Every child field is copied as CDATA under its own name.
     */
    public void carregaOperacoesRepom() throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();

            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // Configuration always comes from the TmsConfiguracao record with key 1. This record
            // supplies the credentials, the environment and the log flag.
            final DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            final StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:int=\"http://www.repom.com.br/RepomIntegracaoWs/Integracao\">");
            xmlBody.append("    <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("        <int:ConsultaOperacoes>");
            xmlBody.append("\t\t    <int:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</int:strCliente>");
            xmlBody.append("\t\t    <int:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</int:strAssinaturaDigital>");
            xmlBody.append("\t\t\t<int:strXmlOut/>");
            xmlBody.append("\t\t\t<int:strXmlErr/>");
            xmlBody.append("\t\t</int:ConsultaOperacoes>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            // The signature is masked only in the logged copy. The request that is sent still
            // carries it.
            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                // the digital signature is a credential and is masked in the log
                String xmlLog = xmlBody.toString();
                String assinatura = configVO.asString("ASSINATURAREP");
                if (StringUtils.isNotEmpty(assinatura)) {
                    xmlLog = xmlLog.replace(assinatura, "****");
                }
                System.out.println("Envio ConsultaOperacoes: " + xmlLog);
            }

            // AMBIENTEREP = "P" selects the production host. Any other value, including null,
            // selects the QA host.
            String retorno = SoapHelper.sendSoapRequest(
                    "P".equals(configVO.asString("AMBIENTEREP")) ? "https://www.repom.com.br/repomintegracaows/integracao/integracao.asmx" : "https://qa.repom.com.br/repomintegracaows/integracao/integracao.asmx",
                    "http://www.repom.com.br/RepomIntegracaoWs/Integracao/ConsultaOperacoes",
                    xmlBody.toString()
            );

            if (retorno == null) {
                throw new Exception("Não foi retornado resultado pelo Repom.");
            }

            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Retorno ConsultaOperacoes: " + retorno);
            }

            final Document response = XMLUtils.buildDocumentFromString(retorno);
            final Element rootResponse = response.getRootElement();

            final String resultado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ConsultaOperacoesResponse//ConsultaOperacoesResult");

            if ("true".equals(resultado)) {
                // Only operacao nodes found under strXmlOut in the response are read. If none are
                // found, an empty operacoes element is still added.
                final Collection<Element> operacoes = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//ConsultaOperacoesResponse//strXmlOut//operacoes//operacao");
                final Element operacoesElem = new Element("operacoes");
                for (Element operacao : operacoes) {
                    final Element operacaoElem = new Element("operacao");
                    final Collection<Element> fields = operacao.getChildren();
                    for (Element item : fields) {
                        XMLUtils.addCDATAContentElement(operacaoElem, item.getName(), XMLUtils.getContentAsString(item));
                    }

                    operacoesElem.addContent(operacaoElem);
                }

                // This step changes only the response body. No data is written to the database.
                ctx.getBodyElement().addContent(operacoesElem);
            } else {
                // As with the cancellation, a result other than "true" that has no erro nodes ends
                // quietly, with no operations added.
                final StringBuffer mensagem = new StringBuffer();
                final Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");
                for (Element erro : erros) {
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_descricao");
                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                }

                if (StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
                    throw new Exception("Retorno Repom: " + mensagem.toString());
                }
            }
        } finally {
            JapeSession.close(hnd);
        }
    }
}

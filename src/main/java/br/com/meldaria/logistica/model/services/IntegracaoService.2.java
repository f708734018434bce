package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.logistica.helper.SoapHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import org.jdom.Document;
import org.jdom.Element;

public class IntegracaoService {

    public void validarAberturaContratoRepom() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
            BigDecimal operacao = XMLUtils.getAttributeAsBigDecimal(paramsElem, "operacao");
            // The logged-in user's name is sent in the usuario field of the request.
            BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            // The integration settings are read from the single configuration row whose key is 1.
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            // The afretamento is looked up by company, load order and afretamento code, in that
            // key order.
            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[] { codEmp, ordemCarga, codAft });
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            // The afretamento must be CONFIRMADO before any other lookup or remote call is made.
            if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
                throw new Exception("O afretamento deve estar confirmado.");
            }

            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { codEmp, ordemCarga });
            DynamicVO motoristaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
            String placaCarreta = null;

            BigDecimal codCarreta = null;

            // The trailer plate is taken from the highest filled trailer slot: CODVEI3 wins over
            // CODVEI2, which wins over CODVEI1. If none is set, an empty carreta_placa is sent.
            if (ordemCargaVO.asBigDecimal("CODVEI3") != null) {
                codCarreta = ordemCargaVO.asBigDecimal("CODVEI3");
            }

            if (codCarreta == null) {
                if (ordemCargaVO.asBigDecimal("CODVEI2") != null) {
                    codCarreta = ordemCargaVO.asBigDecimal("CODVEI2");
                }
            }

            if (codCarreta == null) {
                if (ordemCargaVO.asBigDecimal("CODVEI1") != null) {
                    codCarreta = ordemCargaVO.asBigDecimal("CODVEI1");
                }
            }

            if (codCarreta != null) {
                DynamicVO carreta1VO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", codCarreta);
                placaCarreta = carreta1VO.asString("PLACA");
            }

            DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", usuarioLogado);

            // A missing route stops the process before the SOAP request is built or sent.
            if (ordemCargaVO.asBigDecimal("CODROTA") == null) {
                throw new Exception("Rota deve ser informada na Viagem.");
            }

            DynamicVO proprietarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", veiculoVO.asBigDecimal("CODPARCPROPANTT"));

            StringBuilder xmlBody = new StringBuilder();

            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:exp=\"http://www.repom.com.br/RepomWS/Expedicao\">");
            xmlBody.append("    <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("\t\t<exp:ValidaAberturaContrato>");
            xmlBody.append("\t\t<exp:strCliente>").append(configVO.asString("CODCLIENTEREP")).append("</exp:strCliente>");
            xmlBody.append("\t\t<exp:strAssinaturaDigital>").append(configVO.asString("ASSINATURAREP")).append("</exp:strAssinaturaDigital>");
            // The inner request is sent as text inside CDATA, so the service receives it as a
            // string parameter and not as child XML elements of the SOAP body.
            xmlBody.append("\t\t<exp:strXmlIn><![CDATA[");
            xmlBody.append("\t\t\t<valida_abertura_contrato>");
            xmlBody.append("\t\t\t\t<cartao>").append(afretamentoVO.asString("NROCARTAOADIANT")).append("</cartao>");
            xmlBody.append("\t\t\t\t<contratado_cnpj_cpf>").append(proprietarioVO.asString("CGC_CPF")).append("</contratado_cnpj_cpf>");
            xmlBody.append("\t\t\t\t<veiculo_placa>").append(veiculoVO.asString("PLACA")).append("</veiculo_placa>");
            xmlBody.append("\t\t\t\t<motorista_cpf>").append(motoristaVO.asString("CGC_CPF")).append("</motorista_cpf>");
            xmlBody.append("\t\t\t\t<carreta_placa>").append(StringUtils.getNullAsEmpty(placaCarreta)).append("</carreta_placa>");
            // A vehicle with no axle count is sent as 0 instead of null.
            xmlBody.append("\t\t\t\t<veiculo_carreta_eixos>").append(veiculoVO.asBigDecimalOrZero("NUMEIXOS")).append("</veiculo_carreta_eixos>");
            xmlBody.append("\t\t\t\t<operacao>").append(operacao).append("</operacao>");
            xmlBody.append("\t\t\t\t<valor_adiantamento>").append(afretamentoVO.asBigDecimalOrZero("VLRADIANT")).append("</valor_adiantamento>");
            // When the company has no CODEMPREPOM, "0" is sent rather than the literal text
            // "null".
            xmlBody.append("\t\t\t\t<filial_codigo_cliente>").append(ordemCargaVO.asString("Empresa.CODEMPREPOM") == null ? "0" : ordemCargaVO.asString("Empresa.CODEMPREPOM")).append("</filial_codigo_cliente>");
            xmlBody.append("\t\t\t\t<usuario>").append(usuarioVO.asString("NOMEUSU")).append("</usuario>");
            xmlBody.append("\t\t\t</valida_abertura_contrato>");
            xmlBody.append("\t\t]]></exp:strXmlIn>");
            xmlBody.append("\t\t<exp:strXmlOut/>");
            xmlBody.append("\t\t<exp:strXmlErr/>");
            xmlBody.append("\t</exp:ValidaAberturaContrato>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                // The digital signature is masked so it does not end up in the log
                String logBody = xmlBody.toString();
                String assinatura = configVO.asString("ASSINATURAREP");
                if (!StringUtils.isEmpty(assinatura)) {
                    // An empty signature is skipped because replacing "" would insert "****"
                    // between every character. replace() masks every occurrence, not just the
                    // element inside strClient's sibling.
                    logBody = logBody.replace(assinatura, "****");
                }
                System.out.println("Envio ValidaAberturaContrato: " + logBody);
            }

            // Only AMBIENTEREP = "P" selects the production endpoint. Any other value, including
            // null, sends the request to the QA endpoint.
            String retorno = SoapHelper.sendSoapRequest("P".equals(configVO.asString("AMBIENTEREP"))
                            ? "https://www.repom.com.br/repomws/expedicao.asmx"
                            : "https://qa.repom.com.br/repomws/expedicao.asmx",
                    "http://www.repom.com.br/RepomWS/Expedicao/ValidaAberturaContrato", xmlBody.toString());

            // A null reply is treated as a failure, so parsing never runs on an empty response.
            if (retorno == null) {
                throw new Exception("Não foi retornado resultado pelo Repom.");
            }

            if ("S".equals(configVO.asString("IMPXMLLOGREP"))) {
                System.out.println("Retorno ValidaAberturaContrato: " + retorno);
            }

            Document response = XMLUtils.buildDocumentFromString(retorno);
            Element rootResponse = response.getRootElement();
            String resultado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ValidaAberturaContratoResponse//ValidaAberturaContratoResult");

            // Only the exact text "true" counts as success. Any other result, including a missing
            // node, falls through to the error branch.
            if ("true".equals(resultado)) {
                StringBuffer result = new StringBuffer();
                String cobraTaxaAtivacao = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ValidaAberturaContratoResponse//strXmlOut//valida_abertura_contrato//cartao//cobra_taxa_ativacao");
                String taxaAtivacao = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ValidaAberturaContratoResponse//strXmlOut//valida_abertura_contrato//cartao//valor_taxa_ativacao");

                // The service flags use "1" for yes. Any other value, or an absent node, is shown
                // as "Não".
                result.append("Cobra taxa de ativação: ").append("1".equals(cobraTaxaAtivacao) ? "Sim" : "Não");

                if (!StringUtils.isEmpty(taxaAtivacao) ) {
                    result.append("\nValor taxa de ativação: ").append(taxaAtivacao);
                }

                addErros(rootResponse, "//cartao//cartao_erros//cartao_erro", result, "cartão");

                String saldo = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//valida_abertura_contrato//saldo_repom_20//saldo_atual");
                String saldoSuficiente = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//valida_abertura_contrato//saldo_repom_20//saldo_atual_suficiente_emissao_contrato");

                // Balance and sufficiency are shown only when a current balance was returned. The
                // sufficiency flag alone is not reported.
                if (!StringUtils.isEmpty(saldo)) {
                    result.append("\n\nSaldo: ").append(saldo);
                    result.append("\nSaldo suficiente: ").append("1".equals(saldoSuficiente) ? "Sim" : "Não");
                }

                String contratadoValidado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ValidaAberturaContratoResponse//strXmlOut//valida_abertura_contrato//contratado//retorno_antt//validado_antt");
                String contratadoRntrc = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//ValidaAberturaContratoResponse//strXmlOut//valida_abertura_contrato//contratado//retorno_antt//rntrc_data_validade");

                result.append("\n\nContratado validado ANTT: ").append("1".equals(contratadoValidado) ? "Sim" : "Não");

                if (!StringUtils.isEmpty(contratadoRntrc)) {
                    result.append("\nContratado data validade: ").append(contratadoRntrc);
                }

                addErros(rootResponse, "//contratado//contratado_erros//contratado_erro", result, "contratado");
                addErros(rootResponse, "//motorista//motorista_erros//motorista_erro", result, "motorista");
                addErros(rootResponse, "//operacao//operacao_erros//operacao_erro", result, "operação");
                addErros(rootResponse, "//filial//filial_erros//filial_erro", result, "filial");

                String veiculoValidado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//valida_abertura_contrato//veiculo//retorno_antt//validado_antt");

                result.append("\n\nVeículo validado ANTT: ").append("1".equals(veiculoValidado) ? "Sim" : "Não");

                addErros(rootResponse, "//veiculo//veiculo_erros//veiculo_erro", result, "veículo");

                String carretaValidado = XMLUtils.SimpleXPath.getNodeText(rootResponse, "//valida_abertura_contrato//carreta//retorno_antt//validado_antt");

                result.append("\n\nCarreta validada ANTT: ").append("1".equals(carretaValidado) ? "Sim" : "Não");

                addErros(rootResponse, "//carreta//carreta_erros//carreta_erro", result, "carreta");

                // The summary goes back to the caller in a CDATA "mensagem" element so the line
                // breaks and accents survive intact.
                XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", result.toString());
            } else {
                StringBuffer mensagem = new StringBuffer();
                Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//erros//erro");

                for (Element erro : erros) {
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_codigo");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_descricao");

                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                }

                // If the service reports failure but lists no erro entries, the message stays
                // empty. The method then returns normally without an exception and without a
                // "mensagem" element.
                if (StringUtils.getEmptyAsNull(mensagem.toString()) != null) {
                    throw new Exception("Retorno Repom: " + mensagem.toString());
                }
            }
        } finally {
            // The session opened at the start is always closed, including when validation or the
            // remote call throws.
            JapeSession.close(hnd);
        }
    }

    /**
     * Appends one line per error found at the given path, labelled with nomeErro, for example
     * "\nErro cartão: 12-Cartão bloqueado". Entries whose description is empty are left out even
     * when they have a code. A path with no matches adds nothing.
     */
    private void addErros(Element rootResponse, String path, StringBuffer result, String nomeErro) {
        Collection<Element> erros = XMLUtils.SimpleXPath.selectNodes(rootResponse, path);

        for (Element erro : erros) {
            String codigo = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_codigo");
            String descricao = XMLUtils.SimpleXPath.getNodeText(erro, "//erro_descricao");

            if (!StringUtils.isEmpty(descricao)) {
                result.append(String.format("\nErro %s: %s-%s", nomeErro, codigo, descricao));
            }
        }
    }

}

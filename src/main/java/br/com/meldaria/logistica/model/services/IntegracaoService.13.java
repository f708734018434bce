package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.logistica.helper.EfreteHelper;
import br.com.meldaria.logistica.helper.TargetHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Service entry points for Target route lookup and e-Frete contract and toll operations. Each
 * method opens its own Jape session and closes it in finally, reads its arguments from the
 * "params" element of the request body, and writes its result into the response body.
 */
public class IntegracaoService {

    /**
     * Lists the Target routes between two cities and returns them as "roteiro" elements under
     * "roteiros". The cities come from the route when codRota is given, otherwise from the load
     * order identified by codEmp and ordemCarga. When consultarValor is true, each route is priced
     * with a second call per route.
     */
    public void consultarRoteiroTarget() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codRota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codRota");
            boolean consultarValor = XMLUtils.getAttributeAsBoolean(paramsElem, "consultarValor");

            // Configuration is a single record keyed by 1; it supplies the Target credentials and
            // the environment flag.
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            BigDecimal codCidOrigem = BigDecimal.ZERO;
            BigDecimal codCidDestino = BigDecimal.ZERO;
            // Stays zero when codRota is given, because only the load order carries a vehicle.
            // With consultarValor set, the composition lookup then searches for vehicle 0 and
            // fails unless such a composition exists.
            BigDecimal codVeiculo = BigDecimal.ZERO;
            if (codRota != null) {
                DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[]{codRota});
                codCidOrigem = rotaVO.asBigDecimalOrZero("CODCIDORIG");
                codCidDestino = rotaVO.asBigDecimalOrZero("CODCIDDEST");
            } else {
                DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
                codCidOrigem = ordemCargaVO.asBigDecimalOrZero("CODCIDORIGEM");
                codCidDestino = ordemCargaVO.asBigDecimalOrZero("CODCIDDESTINO");
                codVeiculo = ordemCargaVO.asBigDecimalOrZero("CODVEICULO");
            }
            // Zero covers both an unset column and a missing value, since asBigDecimalOrZero turns
            // null into 0.
            if (codCidOrigem.intValue() == 0) {
                throw new Exception("Cidade Origem não configurada.");
            }
            if (codCidDestino.intValue() == 0) {
                throw new Exception("Cidade Destino não configurada.");
            }
            DynamicVO cidadeOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", codCidOrigem);
            DynamicVO cidadeDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", codCidDestino);

            BigDecimal getCodIBGEOrig = cidadeOrigemVO.asBigDecimal("CODMUNFIS");
            BigDecimal getCodIBGEDest = cidadeDestinoVO.asBigDecimal("CODMUNFIS");
            // CODMUNFIS is sent as the IBGE municipality code in the request, so zero or null is
            // rejected before any remote call is made.
            if (BigDecimalUtil.getValueOrZero(getCodIBGEOrig).intValue() == 0) {
                throw new Exception("Código IBGE da Cidade Origem não configurada.");
            }
            if (BigDecimalUtil.getValueOrZero(getCodIBGEDest).intValue() == 0) {
                throw new Exception("Código IBGE da Cidade Destino não configurada.");
            }

            // Credentials are appended to the envelope as raw text without XML escaping. A user or
            // password containing '<' or '&' produces a malformed request.
            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
            xmlBody.append("   <soapenv:Header/>");
            xmlBody.append("   <soapenv:Body>");
            xmlBody.append("      <tms:ListarRotas>");
            xmlBody.append("         <tms:auth>");
            xmlBody.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
            xmlBody.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
            xmlBody.append("            <tms:Token i:nil=\"true\"/>");
            xmlBody.append("         </tms:auth>");
            xmlBody.append("         <tms:listarRotasRequest>");
            xmlBody.append("            <tms:CodigoIBGEOrigem>").append(cidadeOrigemVO.asBigDecimal("CODMUNFIS")).append("</tms:CodigoIBGEOrigem>");
            xmlBody.append("            <tms:CodigoIBGEDestino>").append(cidadeDestinoVO.asBigDecimal("CODMUNFIS")).append("</tms:CodigoIBGEDestino>");
            // Only the first page of 10 routes is requested. Any further routes the service holds
            // are not returned.
            xmlBody.append("            <tms:NumeroPagina>1</tms:NumeroPagina>");
            xmlBody.append("            <tms:QuantidadeItensPorPagina>10</tms:QuantidadeItensPorPagina>");
            xmlBody.append("         </tms:listarRotasRequest>");
            xmlBody.append("      </tms:ListarRotas>");
            xmlBody.append("   </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            TargetHelper helper = new TargetHelper(configVO);
            // "P" in AMBIENTETARGET selects the production URL; any other value, including null,
            // selects homologation.
            String strRetorno = helper.post(
                    "P".equals(configVO.asString("AMBIENTETARGET")) ? TargetHelper.URL_PRODUCAO : TargetHelper.URL_HOMOLOGACAO,
                    "ListarRotas",
                    xmlBody.toString());

            Element roteirosElem = new Element("roteiros");
            // A null reply yields an empty "roteiros" element rather than an error.
            if (strRetorno != null) {
                Document response = XMLUtils.buildDocumentFromString(strRetorno);
                Element rootResponse = response.getRootElement();

                Element erroElem = XMLUtils.SimpleXPath.selectSingleNode(rootResponse, "//ListarRotasResponse//ListarRotasResult//Erro");
                // The presence of an Erro node is not enough to count as a failure. Only an Erro
                // with children is treated as a failure, so an empty Erro node in a successful
                // reply passes.
                if (erroElem != null && erroElem.getChildren().size() != 0) {
                    StringBuffer mensagem = new StringBuffer();
                    // These paths start with "//", so they may match from the document root rather
                    // than only inside erroElem.
                    String codigo = XMLUtils.SimpleXPath.getNodeText(erroElem, "//CodigoErro");
                    String descricao = XMLUtils.SimpleXPath.getNodeText(erroElem, "//MensagemErro");
                    mensagem.append(codigo).append("-").append(descricao).append("\n");
                    throw new Exception("Retorno Target: " + mensagem.toString());
                }

                Collection<Element> rotas = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//ListarRotasResponse//ListarRotasResult//Itens//ListarRotasClienteResponse//Rotas//RotaResponse");
                for (Element rota : rotas) {
                    Element roteiroElem = new Element("roteiro");
                    Collection<Element> fields = rota.getChildren();
                    for (Element item : fields) {
                        // Distance is rounded to whole units. A value that does not parse is
                        // logged and its field is omitted from the roteiro, while the other fields
                        // are still kept.
                        if ("DistanciaPercorrida".equals(item.getName())) {
                            try {
                                XMLUtils.addCDATAContentElement(roteiroElem, item.getName(), BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(XMLUtils.getContentAsString(item)), 0));
                            } catch (Exception ignore) {
                                ignore.printStackTrace();
                            }
                        } else {
                            XMLUtils.addCDATAContentElement(roteiroElem, item.getName(), XMLUtils.getContentAsString(item));
                        }
                    }

                    if (consultarValor) {
                        // Looked up again for every route although the result does not depend on
                        // the route. Only the first composition found is used.
                        Collection<DynamicVO> composicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsComposicao", "this.CODVEICULO = ?", new Object[]{codVeiculo}));
                        if (composicoes.size() == 0) {
                            throw new Exception(String.format("Não foi localizado a composição para o Veículo %s. Configure este veículo na tela Composição de Veículos antes.", codVeiculo));
                        }

                        DynamicVO composicaoVO = (DynamicVO) composicoes.iterator().next();
                        if (StringUtils.isEmpty(composicaoVO.asString("CODCATEGTARGET"))) {
                            throw new Exception(String.format("Composição do veículo %s não possui o campo Categoria Veículo Target informado. Informe a Categoria antes.", codVeiculo));
                        }

                        StringBuilder xmlBodyValor = new StringBuilder();
                        xmlBodyValor.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tms=\"http://tmsfrete.v2.targetmp.com.br\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
                        xmlBodyValor.append("   <soapenv:Header/>");
                        xmlBodyValor.append("   <soapenv:Body>");
                        xmlBodyValor.append("      <tms:ObterCustoRota>");
                        xmlBodyValor.append("         <tms:auth>");
                        xmlBodyValor.append("            <tms:Usuario>").append(configVO.asString("USUARIOTARGET")).append("</tms:Usuario>");
                        xmlBodyValor.append("            <tms:Senha>").append(configVO.asString("SENHATARGET")).append("</tms:Senha>");
                        xmlBodyValor.append("            <tms:Token i:nil=\"true\"/>");
                        xmlBodyValor.append("         </tms:auth>");
                        xmlBodyValor.append("         <tms:custoRotaRequest>");
                        xmlBodyValor.append("            <tms:CategoriaVeiculo>").append(composicaoVO.asString("CODCATEGTARGET")).append("</tms:CategoriaVeiculo>");
                        // The route id is read back from the roteiro already built, so it relies
                        // on the response having an IdRotaCliente child. If that child is missing,
                        // no id is available for the pricing request.
                        xmlBodyValor.append("            <tms:IdRotaModelo>").append(XMLUtils.getContentChildAsString(roteiroElem, "IdRotaCliente")).append("</tms:IdRotaModelo>");
                        xmlBodyValor.append("            <tms:ModoPagamentoRota>3</tms:ModoPagamentoRota>");
                        xmlBodyValor.append("         </tms:custoRotaRequest>");
                        xmlBodyValor.append("      </tms:ObterCustoRota>");
                        xmlBodyValor.append("   </soapenv:Body>");
                        xmlBodyValor.append("</soapenv:Envelope>");

                        String strRetornoValor = helper.post(
                                "P".equals(configVO.asString("AMBIENTETARGET")) ? TargetHelper.URL_PRODUCAO : TargetHelper.URL_HOMOLOGACAO,
                                "ObterCustoRota",
                                xmlBodyValor.toString());

                        // When the pricing reply is null, this roteiro is returned without a
                        // "valor" element.
                        if (strRetornoValor != null) {
                            Document responseValor = XMLUtils.buildDocumentFromString(strRetornoValor);
                            Element rootResponseValor = responseValor.getRootElement();
                            Element erroElemValor = XMLUtils.SimpleXPath.selectSingleNode(rootResponseValor, "//ObterCustoRotaResponse//ObterCustoRotaResult//Erro");
                            if (erroElemValor != null && erroElemValor.getChildren().size() != 0) {
                                StringBuffer mensagem = new StringBuffer();
                                String codigo = XMLUtils.SimpleXPath.getNodeText(erroElemValor, "//CodigoErro");
                                String descricao = XMLUtils.SimpleXPath.getNodeText(erroElemValor, "//MensagemErro");
                                mensagem.append(codigo).append("-").append(descricao).append("\n");
                                throw new Exception("Retorno Target: " + mensagem.toString());
                            }
                            // The total toll value is stored as "valor" in the roteiro.
                            String valorPedagio = XMLUtils.SimpleXPath.getNodeText(rootResponseValor, "//ObterCustoRotaResponse//ObterCustoRotaResult//ValorPedagioTotal");
                            XMLUtils.addCDATAContentElement(roteiroElem, "valor", valorPedagio);
                        }
                    }
                    roteirosElem.addContent(roteiroElem);
                }
            }
            ctx.getBodyElement().addContent(roteirosElem);

        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Closes the e-Frete CIOT of the charter identified by codEmp, ordemCarga and codAft, then
     * returns a success message. Any failure inside the helper propagates, so the message is
     * written only when closing succeeds.
     */
    public void encerrarContratoEfrete() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            EfreteHelper helper = new EfreteHelper();
            helper.encerrarCIOT(afretamentoVO);

            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Encerramento do contrato de frete realizado com sucesso.");
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Pays the CIOT balance through the helper. The helper receives the open session handle so
     * that its work runs in this session.
     */
    public void pagarSaldoContratoEfrete() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            EfreteHelper helper = new EfreteHelper();
            helper.pagarSaldoCIOT(ctx, hnd, afretamentoVO);

            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", "Saldo CIOT pago e financeiro baixado.");
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the toll value for the charter as a "valorPedagio" attribute. The charter is read as
     * a VO only, because nothing is persisted here.
     */
    public void consultarPedagioEfrete() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            DynamicVO afretamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});

            EfreteHelper helper = new EfreteHelper();
            BigDecimal valorPedagio = helper.consultarValorPedagio(afretamentoVO);

            XMLUtils.addAttributeElement(ctx.getBodyElement(), "valorPedagio", valorPedagio);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Issues the e-Frete toll voucher for the charter. The persistent entity is passed to the
     * helper along with the VO so that the helper can write the result back.
     */
    public void emitirValePedagioEfrete() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            // A non-null CODPGTOPED marks a voucher already issued, which prevents a second
            // purchase for the same charter.
            if (afretamentoVO.asBigDecimal("CODPGTOPED") != null) {
                throw new Exception("Não é possível comprar pedágio, pois este afretamento já possui emissão de vale pedágio.");
            }

            EfreteHelper helper = new EfreteHelper();
            helper.emitirValePedagioEfrete(ctx, hnd, persistentAfretamento, afretamentoVO);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Fetches the toll voucher receipt. This works only for a charter whose CODPGTOPED is set.
     */
    public void obterReciboValePedagioEfrete() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();

            if (afretamentoVO.asBigDecimal("CODPGTOPED") == null) {
                throw new Exception("Não é possível obter recibo do vale pedágio, pois este afretamento não possui emissão de vale pedágio.");
            }

            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            // With USACONFEMPEFRETE = "S", the per-company configuration with CHAVE 1 replaces the
            // global one. A missing company configuration is an error rather than a reason to fall
            // back to the global record.
            if ("S".equals(configVO.asString("USACONFEMPEFRETE"))) {
                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[]{codEmp}));
                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a e-Frete. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                }
                configVO = (DynamicVO) configsEmpresa.iterator().next();
            }
            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);

            EfreteHelper helper = new EfreteHelper();
            helper.obterReciboValePedagioEfrete(ctx, configVO, null, empresaVO, afretamentoVO);

        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Cancels the toll voucher with the reason text given in "motivo". The charter's state is left
     * for the helper to check and update.
     */
    public void cancelarValePedagioEfrete() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");
            String motivo = XMLUtils.getAttributeAsString(paramsElem, "motivo");

            PersistentLocalEntity afretamentoPersistent = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});

            EfreteHelper helper = new EfreteHelper();
            helper.cancelarValePedagioEfrete(ctx, hnd, afretamentoPersistent, motivo);
        } finally {
            JapeSession.close(hnd);
        }
    }
}

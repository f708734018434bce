package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.IPamcardConstantes;
import br.com.meldaria.logistica.helper.PamcardHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.SanNFeSession;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Service endpoints that submit or settle a Pamcard trip payment for one freight contract, keyed
 * by codEmp, ordemCarga and codAft from the request's params element. Each endpoint opens a Jape
 * session and an NFe session and closes both in finally, even when an exception is thrown.
 */
public class IntegracaoService {
    /**
     * Inclui uma viagem no pamcard.
     */
    public void incluirViagemPamcard() throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            final ServiceContext ctx = ServiceContext.getCurrent();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // The NFe singleton is restarted and the session is initialised before any certificate
            // lookup, because AssinadorNFe and SanNFeSession.getCurrentSession() are used later to
            // send the HTTPS request.
            SanNFe.getInstance().setReStart();
            SanNFe.getInstance();
            SanNFeSession.init();

            final Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            PersistentLocalEntity persistentAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsAfretamento", new Object[]{codEmp, ordemCarga, codAft});
            DynamicVO afretamentoVO = (DynamicVO) persistentAfretamento.getValueObject();
            // Only contracts whose STATUS is exactly "CONFIRMADO" may emit a trip. The comparison
            // is case sensitive, and a null status is also rejected.
            if (!"CONFIRMADO".equals(afretamentoVO.asString("STATUS"))) {
                throw new Exception("O afretamento deve estar confirmado.");
            }

            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
            // When USACONFEMPPAMCARD is "S", the global configuration (key 1) is replaced by the
            // per-company row. From this point on, every config read, such as AMBIENTE,
            // IMPRIMIRXMLLOG and EMPVIAGEMUNIDADE, comes from that row. If several rows match, the
            // first one returned is used.
            if ("S".equals(configVO.asString("USACONFEMPPAMCARD"))) {
                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[]{codEmp}));
                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pamcard. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                }
                configVO = configsEmpresa.iterator().next();
            }

            if (configVO.asBigDecimal("CODEMP") == null) {
                throw new Exception("Não foi configurada a empresa que será utilizado nas integrações com a Pamcard. Verifique a tela de TMS->Configurações.");
            }

            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
            DynamicVO tipoRodadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsTipoRodado", veiculoVO.asString("CODTIPRD"));
            BigDecimal codEmpCertificado = configVO.asBigDecimal("CODEMP");
            // The certificate company defaults to CODEMP. CODEMPCERTIF overrides it only when the
            // VO has that property and its value is not null, so per-company rows without the
            // column still work.
            if (configVO.containsProperty("CODEMPCERTIF") && configVO.asBigDecimal("CODEMPCERTIF") != null) {
                codEmpCertificado = configVO.asBigDecimal("CODEMPCERTIF");
            }

            DynamicVO empresaCertificadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpCertificado);

            Map<String, String> fields = new LinkedHashMap<>();

            if ("S".equals(veiculoVO.asString("PROPRIO"))) {
                throw new Exception("Não é permitido usar esta forma de pagamento para veículos próprios.");
            }
            if ("TAC".equals(ordemCargaVO.asString("TIPOTRANSPORTADOR"))) {
                throw new Exception("Tipo de transportador TAC não pode usar Viagem.");
            }

            // A positive CODPGTO means a payment was already linked, so a second trip for the same
            // contract is refused.
            if (afretamentoVO.asInt("CODPGTO") > 0) {
                throw new Exception("Viagem já emitida para este afretamento.");
            }
            Collection<DynamicVO> itensAfretamento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsItensAfretamento", "this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.CODAFT = ? AND this.CODTIPCOB = ?",
                    new Object[]{afretamentoVO.asBigDecimal("CODEMP"), afretamentoVO.asBigDecimal("ORDEMCARGA"),
                            afretamentoVO.asBigDecimal("CODAFT"), IPamcardConstantes.ADIANTAMENTO_FRETE}));
            boolean possuiFinanceiroAdiantamento = false;
            // At least one advance-freight item must already have a financial record (NUFIN).
            // Having items without a NUFIN is not enough.
            if (itensAfretamento.size() > 0) {
                for (DynamicVO itemAftVO : itensAfretamento) {
                    if (itemAftVO.asBigDecimal("NUFIN") != null) {
                        possuiFinanceiroAdiantamento = true;
                        break;
                    }
                }
            }
            if (!possuiFinanceiroAdiantamento) {
                throw new Exception("Não será possível realizar o pagamento pelo Pamcard, pois não foi localizado o financeiro de adiantamento.");
            }


            DynamicVO pagamentoPamcardVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsPagamentoAfretamento");
            pagamentoPamcardVO.setProperty("TIPO", "VP");
            pagamentoPamcardVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
            pagamentoPamcardVO.setProperty("CODEMP", afretamentoVO.asBigDecimal("CODEMP"));
            pagamentoPamcardVO.setProperty("ORDEMCARGA", afretamentoVO.asBigDecimal("ORDEMCARGA"));
            pagamentoPamcardVO.setProperty("CODAFT", afretamentoVO.asBigDecimal("CODAFT"));
            // The payment row is persisted before the request is sent, because its generated
            // CODIGO becomes the client-side trip id, viagem.id.cliente.
            PersistentLocalEntity persistentPamcard = dwfEntityFacade.createEntity("TmsPagamentoAfretamento", (EntityVO) pagamentoPamcardVO);
            pagamentoPamcardVO = (DynamicVO) persistentPamcard.getValueObject();

            // LinkedHashMap keeps insertion order, so the SOAP fields go out in the same order
            // they are put here.
            fields.put("viagem.id.cliente", String.valueOf(pagamentoPamcardVO.asInt("CODIGO")));
            fields.put("viagem.contratante.documento.numero", empresaCertificadoVO.asString("CGC"));
            // Colocar se estiver marcado o param S
            if ("S".equals(configVO.asString("EMPVIAGEMUNIDADE"))) {
                DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);
                fields.put("viagem.unidade.documento.tipo", "1");
                fields.put("viagem.unidade.documento.numero", empresaVO.asString("CGC"));
            }
            fields.put("viagem.documento1.tipo", "1");
            // The document number joins the three key parts with dashes. For example, company 1,
            // load 25 and contract 3 give "1-25-3".
            fields.put("viagem.documento1.numero", String.valueOf(codEmp) + "-" + String.valueOf(ordemCarga) + "-" + String.valueOf(codAft));
            fields.put("viagem.documento.qtde", "1");
            if (StringUtils.isEmpty(afretamentoVO.asString("NROCARTAOADIANT"))) {
                throw new Exception("Não foi informado o nro do cartão para pagar o adiantamento.");
            }
            fields.put("viagem.cartao.numero", afretamentoVO.asString("NROCARTAOADIANT"));
            if (StringUtils.isEmpty(tipoRodadoVO.asString("CODCATEG"))) {
                throw new Exception("Não foi informado a 'Categoria do Veículo Pamcard' no cadastro de Tipo de Rodado.");
            }
            fields.put("viagem.veiculo.placa", veiculoVO.asString("PLACA"));
            fields.put("viagem.veiculo.categoria", tipoRodadoVO.asString("CODCATEG"));
            String dataSaida = null;
            if (StringUtils.isNotEmpty(afretamentoVO.asTimestamp("DHSAIDA"))) {
                dataSaida = TimeUtils.formataDDMMYYYY(afretamentoVO.asTimestamp("DHSAIDA"));
            } else {
                dataSaida = TimeUtils.formataDDMMYYYY(TimeUtils.getNow());
            }
            fields.put("viagem.data.partida", dataSaida);
            String codIbgeOrigem = null;
            String codIbgeDestino = null;

            if (StringUtils.isNotEmpty(ordemCargaVO.asBigDecimal("CODCIDORIGEM"))) {
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDORIGEM"));
                // A city whose CODMUNFIS is zero or less counts as not configured. The same
                // happens when the load has no origin city, and either case stops the request.
                if (cidadeVO.asInt("CODMUNFIS") > 0) {
                    codIbgeOrigem = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
                }
            }
            if (codIbgeOrigem == null) {
                throw new Exception("Não foi localizado a cidade de origem ou o campo 'Mun. domicílio fiscal' não foi configurado.");
            }
            if (StringUtils.isNotEmpty(ordemCargaVO.asBigDecimal("CODCIDDESTINO"))) {
                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", ordemCargaVO.asBigDecimal("CODCIDDESTINO"));
                if (cidadeVO.asInt("CODMUNFIS") > 0) {
                    codIbgeDestino = String.valueOf(cidadeVO.asInt("CODMUNFIS"));
                }
            }
            if (codIbgeDestino == null) {
                throw new Exception("Não foi localizado a cidade de destino no manifesto ou o campo 'Mun. domicílio fiscal' não foi configurado.");
            }
            // A VLRADIANT of exactly zero is rejected. Negative values are not caught by this
            // check.
            if(afretamentoVO.asDouble("VLRADIANT") == 0) {
                throw new Exception("Para utilizar a emissão de Viagem, o valor do adiantamento precisa ser maior do que zero.");
            }
            fields.put("viagem.origem.cidade.ibge", codIbgeOrigem);
            fields.put("viagem.destino.cidade.ibge", codIbgeDestino);
            fields.put("viagem.parcela.qtde", "1");
            fields.put("viagem.parcela1.efetivacao.tipo", "1"); // 1 - Adiantamento 2 Saldo
            // The advance is rounded to 2 decimals before being sent. For example, 150.456 becomes
            // "150.46".
            fields.put("viagem.parcela1.valor", BigDecimalUtil.getRounded(afretamentoVO.asBigDecimalOrZero("VLRADIANT"), 2).toString());
            fields.put("viagem.parcela1.tipo", "1"); // 1 - Dinheiro 2 Pedágio
            // The single installment is an advance paid in cash and sent blocked (status 2).
            // Releasing it is left to efetivarViagemPamcard.
            fields.put("viagem.parcela1.status.id", "2"); // 1 - Liberada 2 Bloqueada
            fields.put("viagem.parcela1.numero.cliente", "2");

            StringBuilder xmlBody = new StringBuilder();
            xmlBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.pamcard.jee.pamcary.com.br\">");
            xmlBody.append("   <soapenv:Header/>");
            xmlBody.append("    <soapenv:Body>");
            xmlBody.append("        <web:execute>");
            xmlBody.append("            <arg0>");
            xmlBody.append("                <context>InsertTrip</context>");
            // Each map entry becomes a key/value pair under arg0. Keys are appended without
            // escaping, so they must remain plain literals.
            for (Map.Entry<String, String> field : fields.entrySet()) {
                String value = field.getValue();
                xmlBody.append("            <fields>");
                xmlBody.append("                <key>").append(field.getKey()).append("</key>");
                // escape markup characters so field values cannot alter the SOAP document
                xmlBody.append("                <value>").append(value == null ? null
                        : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</value>");
                xmlBody.append("            </fields>");
            }
            xmlBody.append("            </arg0>");
            xmlBody.append("        </web:execute>");
            xmlBody.append("    </soapenv:Body>");
            xmlBody.append("</soapenv:Envelope>");

            if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
                System.out.println("Envio InsertTrip: " + xmlBody.toString());
            }
            Document docResponse = null;
            // Loads the certificate of the certificate company, identified by its CGC, so the
            // HTTPS client can present it.
            AssinadorNFe.getInstance(empresaCertificadoVO.asString("CGC"));
            SanNFeSession.getCurrentSession().putProperty("https.no.mutual.auth", "false");
            HttpClient hc = new HttpClient();
            // AMBIENTE "P" selects production. Any other value, including null, selects
            // pre-production.
            PostMethod post = new PostMethod("P".equals(configVO.asString("AMBIENTE")) ? "https://www.roadcard.com.br/sistemapamcard/services/WSTransacional" : "https://preproducao.roadcard.com.br/sistemapamcard/services/WSTransacional");
            post.addRequestHeader("Cache-Control", "no-cache");
            post.addRequestHeader("Pragma", "no-cache");
            post.addRequestHeader("SOAPAction", "");
            post.setRequestEntity(new StringRequestEntity(xmlBody.toString(), "text/xml", "utf-8"));
            int result = 0;
            try {
                // Transport failures are rethrown as a plain Exception with the message only. The
                // stack trace goes to standard error.
                result = hc.executeMethod(post);
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("Erro na chamada ao Pamcard: " + e.getMessage());
            }
            String responseSoap = post.getResponseBodyAsString();
            if ("S".equals(configVO.asString("IMPRIMIRXMLLOG"))) {
                System.out.println("Retorno InsertTrip: " + responseSoap);
            }
            // The body is read and optionally logged before the status is checked, so the log
            // still shows the body of a failed call.
            if (result != 200) {
                throw new Exception(String.format("Não foi possível conectar ao serviço do Pamcard. Código retornardo %d", result));
            }
            try {
                docResponse = XMLUtils.buildDocumentFromString(responseSoap);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
            }
            final Element rootResponse = docResponse.getRootElement();
            // The XPath uses descendant steps, so the SOAP namespace prefix on executeResponse
            // does not affect matching. If a key appears more than once, the last occurrence wins.
            final Collection<Element> fieldsElem = XMLUtils.SimpleXPath.selectNodes(rootResponse, "//executeResponse//return//fields");
            Map<String, String> fieldsKey = new HashMap<>();
            for (Element fieldElem : fieldsElem) {
                fieldsKey.put(XMLUtils.getContentChildAsString(fieldElem, "key"), XMLUtils.getContentChildAsString(fieldElem, "value"));
            }
            StringBuffer msgRetorno = new StringBuffer();
            String descricao = fieldsKey.get("mensagem.descricao");
            String codigo = fieldsKey.get("mensagem.codigo");
            String viagemId = fieldsKey.get("viagem.id");
            // Any code other than "0", including a missing one, is treated as a failure. The
            // Pamcard description is shown to the user.
            if (!"0".equals(codigo)) {
                msgRetorno.append("Não foi possível incluir a viagem.\n\nMensagem retornada pelo Pamcard: ");
                msgRetorno.append(descricao);
                throw new Exception(msgRetorno.toString());
            }
            // The contract is marked as linked (CODPGTO) with status "VE" only after success. This
            // is what makes the duplicate check in the earlier step reject a repeat call.
            afretamentoVO.setProperty("CODPGTO", pagamentoPamcardVO.asBigDecimal("CODIGO"));
            afretamentoVO.setProperty("STATUSPGTO", "VE");
            persistentAfretamento.setValueObject((EntityVO) afretamentoVO);
            pagamentoPamcardVO.setProperty("IDCONTRATO", viagemId);

            persistentPamcard.setValueObject((EntityVO) pagamentoPamcardVO);
            msgRetorno.append(descricao);
            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", msgRetorno.toString());
        } finally {
            SanNFeSession.end();
            JapeSession.close(hnd);
        }

    }

    /**
     * Pays the trip advance through PamcardHelper.pagarAdiantamentoCIOT for the logged-in user.
     * The returned text is sent back as the response message.
     */
    public void efetivarViagemPamcard() throws Exception {
        final ServiceContext ctx = ServiceContext.getCurrent();

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            SanNFe.getInstance().setReStart();
            SanNFe.getInstance();
            SanNFeSession.init();

            final Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", PamcardHelper.pagarAdiantamentoCIOT(hnd, codEmp, ordemCarga, codAft, usuarioLogado));

        } finally {
            SanNFeSession.end();
            JapeSession.close(hnd);
        }
    }

    /**
     * Pays the toll through PamcardHelper.pagarPedagio for the logged-in user. It uses the same
     * session handling as efetivarViagemPamcard.
     */
    public void efetivarPedagioPamcard() throws Exception {
        final ServiceContext ctx = ServiceContext.getCurrent();

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            SanNFe.getInstance().setReStart();
            SanNFe.getInstance();
            SanNFeSession.init();

            final Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codEmp");
            final BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(paramsElem, "ordemCarga");
            final BigDecimal codAft = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codAft");

            BigDecimal usuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "mensagem", PamcardHelper.pagarPedagio(hnd, codEmp, ordemCarga, codAft, usuarioLogado));

        } finally {
            SanNFeSession.end();
            JapeSession.close(hnd);
        }
    }
}

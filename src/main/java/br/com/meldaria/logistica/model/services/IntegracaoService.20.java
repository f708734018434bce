package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.logistica.helper.PagBemHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import org.jdom.Element;

/**
 * Web services that connect Rota/Ordem de Carga records to PagBem routing and toll pricing. Each
 * method reads "params" from the request, opens its own JapeSession, and writes its result into
 * the response body.
 */
public class IntegracaoService {

    /**
     * Busca roteiros disponíveis no PagBem
     * 
     * @throws Exception
     */
    public void buscaRoteiroPagBem() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codRota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codRota");
            DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[] { codRota });
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            // With USACONFEMPPAGBEM = "S", the PagBem credentials come from the TmsConfigEmpresas
            // row of the route's company instead of the global TmsConfiguracao row (key 1). The
            // same selection is repeated in each service and must stay in step across them.
            if ("S".equals(configVO.asString("USACONFEMPPAGBEM"))) {
                BigDecimal codEmp = rotaVO.asBigDecimal("CODEMPROTPB");
                if (codEmp == null) {
                    throw new Exception("Foi configurado para utilizar dados diferentes para cada empresa no Pagbem. Por isto será necessário informar a empresa vinculada ao cartão.");
                }

                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }) );
                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pagbem. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                }

                // Only the first matching company configuration is used; any further rows for the
                // same company are ignored.
                configVO = configsEmpresa.iterator().next();
            }

            PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);
            JsonObject rootObj = helper.pesquisarRoteirosPagBem(rotaVO);
            Element roteirosElem = new Element("roteiros");
            if (!JsonUtils.isEmpty(rootObj)) {
                JsonObject resultado = rootObj.getAsJsonObject("resultado");
                JsonArray rotasArray = resultado.getAsJsonArray("rotas");
                for (int i = 0; i < rotasArray.size(); i++) {
                    JsonElement rotasJsonElem = rotasArray.get(i);
                    JsonObject rotasObj = rotasJsonElem.getAsJsonObject();

                    Element roteiroElem = new Element("roteiro");
                    JsonObject origemObj = rotasObj.getAsJsonObject("origem");
                    JsonObject destinoObj = rotasObj.getAsJsonObject("destino");
                    BigDecimal idRotaPagbem = JsonUtils.getBigDecimalOrZero(rotasObj, "idRota");

                    // Route id and distance are rounded to whole numbers; a missing value becomes
                    // 0.
                    XMLUtils.addCDATAContentElement(roteiroElem, "IDROTA", BigDecimalUtil.getRounded(idRotaPagbem, 0));
                    XMLUtils.addCDATAContentElement(roteiroElem, "NOMEROTA", JsonUtils.getString(rotasObj, "nomeRota"));
                    XMLUtils.addCDATAContentElement(roteiroElem, "DISTANCIAPERCORRIDA", BigDecimalUtil.getRounded(JsonUtils.getBigDecimalOrZero(rotasObj, "distanciaKM"), 0));
                    XMLUtils.addCDATAContentElement(roteiroElem, "ORIGEM", JsonUtils.getString(origemObj, "descricao"));
                    XMLUtils.addCDATAContentElement(roteiroElem, "DESTINO", JsonUtils.getString(destinoObj, "descricao"));

                    // The listing always prices at 2 axles and then halves the total, so VALOR is
                    // a per-axle toll for each route.
                    BigDecimal qtdEixos = BigDecimal.valueOf(2);
                    BigDecimal vlrPedagio = BigDecimal.ZERO;
                    JsonObject objPedagio = helper.calcularPedagioPagBem(idRotaPagbem, qtdEixos);
                    if (!JsonUtils.isEmpty(objPedagio)) {
                        JsonObject resultadoObj = objPedagio.getAsJsonObject("resultado");
                        vlrPedagio = JsonUtils.getBigDecimalOrZero(resultadoObj, "pedagioTotal");
                        if (vlrPedagio.doubleValue() > 0) {
                            // BigDecimal.divide without a MathContext throws ArithmeticException
                            // if the quotient has no exact decimal form; by 2 it always terminates
                            // (e.g. 15.35 / 2 = 7.675), so the per-axle value may keep one more
                            // decimal than the total.
                            vlrPedagio = vlrPedagio.divide(qtdEixos);
                        }
                    }

                    XMLUtils.addCDATAContentElement(roteiroElem, "VALOR", vlrPedagio);
                    roteirosElem.addContent(roteiroElem);
                }
            }
            // The "roteiros" element is added even when PagBem returns nothing, so callers receive
            // an empty list instead of a missing node.
            ctx.getBodyElement().addContent(roteirosElem);
        } finally {
            // Always closes the session, including after the validation exceptions thrown above.
            JapeSession.close(hnd);
        }
    }

    /**
     * Cria um roteiro no PagBem
     * 
     * @throws Exception
     */
    public void criarRoteiroPagBem() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codRota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codRota");
            PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Rota", new Object[] { codRota });
            DynamicVO rotaVO = (DynamicVO) persistent.getValueObject();
            BigDecimal codRotaPagBem = rotaVO.asBigDecimalOrZero("CODROTAPAGBEM");

            // A route is created in PagBem only once; any positive stored code blocks a second
            // creation.
            if (codRotaPagBem.intValue() > 0) {
                throw new Exception(String.format("Está rota já possui um Cód. Rota PagBem %s", codRotaPagBem.toString()));
            }

            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            if ("S".equals(configVO.asString("USACONFEMPPAGBEM"))) {
                BigDecimal codEmp = rotaVO.asBigDecimal("CODEMPROTPB");
                if (codEmp == null) {
                    throw new Exception("Foi configurado para utilizar dados diferentes para cada empresa no Pagbem. Por isto será necessário informar a empresa vinculada ao cartão.");
                }

                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }) );
                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pagbem. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                }

                configVO = configsEmpresa.iterator().next();
            }

            PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);
            Map<String, Object> result = helper.criarRoteiroPagBem(rotaVO);
            if (result != null) {
                // The id is cast to Double, so idRota must arrive as a JSON number; it is rounded
                // to an integer before being stored in CODROTAPAGBEM.
                rotaVO.setProperty("CODROTAPAGBEM", BigDecimalUtil.getRounded(BigDecimal.valueOf((Double) result.get("idRota")), 0));
                // Writing the VO back through the entity found above persists the new code on the
                // Rota row; when result is null nothing is saved.
                persistent.setValueObject((EntityVO) rotaVO);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Calcula o custo de pedágio da Ordem de Carga/Rota
     * 
     * @throws Exception
     */
    public void calcularPedagioPagBem() throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "codEmp");
            BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "ordemCarga");
            BigDecimal codRota = null;
            BigDecimal qtdEixos = BigDecimal.ZERO;
            DynamicVO ordemCargaVO = null;
            // Both codEmp and ordemCarga must be positive to price a trip using the vehicle's axle
            // count; otherwise the request falls back to a bare codRota with 2 axles.
            if (codEmp.intValue() > 0 && ordemCarga.intValue() > 0) {
                PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] { codEmp, ordemCarga });
                ordemCargaVO = (DynamicVO) persistent.getValueObject();
                codRota = ordemCargaVO.asBigDecimalOrZero("CODROTA");
                if (codRota.intValue() == 0) {
                    throw new Exception("Rota deve ser informada na Viagem.");
                }

                DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", ordemCargaVO.asBigDecimal("CODVEICULO"));
                BigDecimal numEixosTotal = veiculoVO.asBigDecimalOrZero("NUMEIXOS");
                // Accepts 2 through 9 axles inclusive, although the message says strictly between;
                // a missing NUMEIXOS reads as zero and is rejected here.
                if (numEixosTotal.intValue() < 2 || numEixosTotal.intValue() > 9) {
                    throw new Exception("Para Viagems o Nro de Eixos deve ser maior que 2 e menor que 9");
                }

                qtdEixos = numEixosTotal;
            } else {
                codRota = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "codRota");
                if (codRota.intValue() == 0) {
                    throw new Exception("Nenhuma Rota informada para obter custo da PagBem.");
                }

                qtdEixos = BigDecimal.valueOf(2);
            }

            DynamicVO rotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Rota", new Object[] { codRota });
            BigDecimal codRotaPagBem = rotaVO.asBigDecimalOrZero("CODROTAPAGBEM");
            if (codRotaPagBem.intValue() == 0) {
                throw new Exception(String.format("Cód. Rota PagBem não informado para Rota %s", codRota.toString()));
            }

            Element custoElem = new Element("custo");
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);

            if ("S".equals(configVO.asString("USACONFEMPPAGBEM"))) {
                // codEmp is overwritten with the route's PagBem company, so the company of the
                // Ordem de Carga is not used to choose the configuration.
                codEmp = rotaVO.asBigDecimal("CODEMPROTPB");
                if (codEmp == null) {
                    throw new Exception("Foi configurado para utilizar dados diferentes para cada empresa no Pagbem. Por isto será necessário informar a empresa vinculada ao cartão.");
                }

                Collection<DynamicVO> configsEmpresa = dwfEntityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("TmsConfigEmpresas", "this.CHAVE = 1 AND this.CODEMP = ?", new Object[] { codEmp }) );
                if (configsEmpresa.size() == 0) {
                    throw new Exception(String.format("Não foi configurada a empresa %s para usar a Pagbem. Realize o cadastro na tela de TMS->Configurações->Configurações Empresas.", codEmp));
                }

                configVO = configsEmpresa.iterator().next();
            }

            PagBemHelper helper = new PagBemHelper(configVO, dwfEntityFacade);
            // Floor of 2 axles before calling PagBem; both branches above already yield at least
            // 2, so this only guards later changes to them.
            if (qtdEixos.intValue() < 2) {
                qtdEixos = new BigDecimal(2);
            }

            JsonObject rootObj = helper.calcularPedagioPagBem(codRotaPagBem, qtdEixos);
            BigDecimal custo = BigDecimal.ZERO;
            if (!JsonUtils.isEmpty(rootObj)) {
                JsonObject resultadoObj = rootObj.getAsJsonObject("resultado");
                // Unlike the listing in buscaRoteiroPagBem, this reads without a zero default, so
                // the doubleValue call below depends on "pedagioTotal" being present in the
                // result.
                custo = JsonUtils.getBigDecimal(resultadoObj, "pedagioTotal");
                // Only the plain-route request (no Ordem de Carga) at the default 2 axles is
                // turned into a per-axle value; a trip total is returned as reported. Example:
                // 31.50 / 2 = 15.75.
                if (ordemCargaVO == null && qtdEixos.intValue() == 2 && custo.doubleValue() > 0) {
                    custo = BigDecimalUtil.getRounded(custo.divide(qtdEixos, BigDecimalUtil.MATH_CTX), 2);
                }
            }
            XMLUtils.addCDATAContentElement(custoElem, "valor", custo);
            ctx.getBodyElement().addContent(custoElem);
        } finally {
            JapeSession.close(hnd);
        }
    }

}

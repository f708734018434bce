package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DefaultReferenceProxy;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import org.jdom.Element;

public class OrdemCargaTMSService {

    private static ArrayList<String> CAMPOS_NAO_COPIAR_OC = new ArrayList<>();

    // Confirms a loading order and, when requested, generates a cargo order from the
    // request, route and loading order data.
    public void confirmarOrdemCarregamento() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuOrdem = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuOrdem");
            boolean gerarViagem = XMLUtils.getAttributeAsBoolean(paramsElem, "gerarViagem");

            PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("TmsOrdemCarregamento", new Object[] { nuOrdem });
            DynamicVO ordemCarregVO = (DynamicVO)persistent.getValueObject();

            if ("CANC".equals(ordemCarregVO.asString("STATUS")))
                throw new Exception("Ordem de carregamento já está cancelada.");
            // Each status check throws before STATUS is set to CONF, so a rejected order is never
            // marked confirmed.
            if ("CONF".equals(ordemCarregVO.asString("STATUS")))
                throw new Exception("Ordem de carregamento já confirmada.");
            if (("NEGADO".equals(ordemCarregVO.asString("STATUSLIBTIPVEI"))) || ("LIBERPARCI"
                .equals(ordemCarregVO.asString("STATUSLIBTIPVEI"))))
                throw new Exception("Ordem de carregamento possui solicitação de liberação de diferente tipo de veículo negada. Não será possível confirmar.");
            // NEGADO is already rejected by the check above, so in practice this branch only fires
            // for AGUARDANDO.
            if (("AGUARDANDO".equals(ordemCarregVO.asString("STATUSLIBTIPVEI"))) || ("NEGADO"
                .equals(ordemCarregVO.asString("STATUSLIBTIPVEI"))))
                throw new Exception("Ordem de carregamento possui solicitação de liberação pendente. Não será possível confirmar.");
            if (("NEGADO".equals(ordemCarregVO.asString("STATUSLIBVLRFRETE"))) || ("LIBERPARCI"
                .equals(ordemCarregVO.asString("STATUSLIBVLRFRETE"))))
                throw new Exception("Ordem de carregamento possui solicitação de liberação para Vlr Frete negada ou com Vlr Frete menor liberado. Não será possível confirmar.");
            // As with the vehicle check, NEGADO never reaches here; only AGUARDANDO triggers this
            // message.
            if (("AGUARDANDO".equals(ordemCarregVO.asString("STATUSLIBVLRFRETE"))) || ("NEGADO"
                .equals(ordemCarregVO.asString("STATUSLIBVLRFRETE"))))
                throw new Exception("Ordem de carregamento possui solicitação de liberação pendente. Não será possível confirmar.");

            ordemCarregVO.setProperty("STATUS", "CONF");
            persistent.setValueObject((EntityVO)ordemCarregVO);

            if (gerarViagem) {
                DynamicVO pedidoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsPedido",
                    new Object[] { ordemCarregVO.asBigDecimal("NUPED") });

                DynamicVO roteiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsRoteiro",
                    new Object[] { ordemCarregVO.asBigDecimal("NUPED"), ordemCarregVO.asBigDecimal("SEQROTEIRO") });

                DynamicVO ordemCargaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("OrdemCarga");

                // Copy order follows precedence: request fields first, then route, then loading
                // order, so a later source overwrites any same-named field from an earlier one.
                Iterator<VOProperty> ite = pedidoVO.iterator();
                while (ite.hasNext()) {
                    VOProperty prop = ite.next();
                    String propName = prop.getName();
                    // Reference proxies are skipped so only plain column values are copied, and
                    // only names the cargo order also has and that are not excluded by
                    // CAMPOS_NAO_COPIAR_OC.
                    if ((!(prop.getValue() instanceof DefaultReferenceProxy)) &&
                        (ordemCargaVO.containsProperty(propName)) && (!CAMPOS_NAO_COPIAR_OC.contains(propName))) {
                        ordemCargaVO.setProperty(propName, prop.getValue());
                    }
                }

                Iterator<VOProperty> ite1 = roteiroVO.iterator();
                while (ite1.hasNext()) {
                    VOProperty prop = ite1.next();
                    String propName = prop.getName();
                    if ((!(prop.getValue() instanceof DefaultReferenceProxy)) &&
                        (ordemCargaVO.containsProperty(propName)) && (!CAMPOS_NAO_COPIAR_OC.contains(propName))) {
                        ordemCargaVO.setProperty(propName, prop.getValue());
                    }
                }

                Iterator<VOProperty> ite2 = ordemCarregVO.iterator();
                while (ite2.hasNext()) {
                    VOProperty prop = ite2.next();
                    String propName = prop.getName();
                    if ((!(prop.getValue() instanceof DefaultReferenceProxy)) &&
                        (ordemCargaVO.containsProperty(propName)) && (!CAMPOS_NAO_COPIAR_OC.contains(propName))) {
                        ordemCargaVO.setProperty(propName, prop.getValue());
                    }
                }

                // These fields are mapped explicitly because their names differ between the
                // loading order and the cargo order, so the generic copy cannot carry them.
                ordemCargaVO.setProperty("CODPARCMOTORISTA", ordemCarregVO.asBigDecimal("CODPARCMOT"));
                ordemCargaVO.setProperty("PESOTOTAL", ordemCarregVO.asBigDecimal("PESOSAIDA"));
                ordemCargaVO.setProperty("DHPREVCGD", TimeUtils.getNow());
                // Insurance data comes from the client partner when one is set; a value of zero or
                // below counts as no client.
                if (ordemCargaVO.asInt("CODPARCCLI") > 0) {
                    DynamicVO parcVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
                        ordemCargaVO.asBigDecimal("CODPARCCLI"));
                    ordemCargaVO.setProperty("CODPARCSEG", parcVO.asBigDecimal("CODPARCSEG"));
                    ordemCargaVO.setProperty("APOLICE", parcVO.asString("APOLICE"));
                    ordemCargaVO.setProperty("RESPONSAVELSEGURO", parcVO.asString("RESPONSAVELSEGURO"));
                }

                // The company's insurance data is used only when the client gave none, so a
                // client's CODPARCSEG always wins over the company's.
                if ((ordemCargaVO.asBigDecimal("CODPARCSEG") == null) && (ordemCargaVO.asInt("CODEMP") > 0)) {
                    DynamicVO empVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
                        ordemCargaVO.asBigDecimal("CODEMP"));
                    ordemCargaVO.setProperty("CODPARCSEG", empVO.asBigDecimal("CODPARCSEG"));
                    ordemCargaVO.setProperty("APOLICE", empVO.asString("APOLICE"));
                    ordemCargaVO.setProperty("RESPONSAVELSEGURO", empVO.asString("RESPONSAVELSEGURO"));
                }

                PersistentLocalEntity persistentOC = dwfEntityFacade.createEntity("OrdemCarga",
                    (EntityVO)ordemCargaVO);
                // The value object is read back from the created entity so that values filled in
                // on creation, such as ORDEMCARGA, are available for the response.
                ordemCargaVO = (DynamicVO)persistentOC.getValueObject();

                // The company code and new cargo order number are returned in the response body
                // only when a cargo order was generated.
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codEmp", ordemCargaVO.asBigDecimal("CODEMP"));
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "ordemCarga", ordemCargaVO.asBigDecimal("ORDEMCARGA"));
            }
        } finally {
            // The JDBC wrapper is closed before the session so the session it belongs to is still
            // open while it is released; both run even when a check throws.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
}

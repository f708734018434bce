/*
 * Each operation opens a Jape session and a JDBC session from the DWF entity facade. It reads a
 * numeric key and the chaveCte string from the params element of the current request body, then
 * calls a two-argument stored procedure with them. After the call it clears one facade session
 * cache. A finally block closes the JDBC session and then the Jape session, whether or not the
 * call failed.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;

import org.jdom.Element;

public class ProtocoloService {

    public void incluirCanhoto() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The JDBC session must be open before getConnection is used below.
            jdbc.openSession();

            // For example, <params codProt="10" chaveCte="..."/> yields codProt 10 and that
            // chaveCte string.
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codProt = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codProt");
            String chaveCte = XMLUtils.getAttributeAsString(paramsElem, "chaveCte");

            Connection conn = jdbc.getConnection();
            CallableStatement cstmt = conn.prepareCall("{call STP_INCLUIR_CANHOTO_TMS(?, ?)}");

            // Parameter order matches the procedure call: codProt first, chaveCte second.
            cstmt.setBigDecimal(1, codProt);
            cstmt.setString(2, chaveCte);

            cstmt.execute();
            // The procedure writes outside the facade, so the TmsCanhoto session cache is cleared
            // after it runs.
            dwfEntityFacade.clearSessionCache("TmsCanhoto");
        } finally {
            // Closed in reverse order of opening.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void incluirNotaExpedicao() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            ServiceContext ctx = ServiceContext.getCurrent();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            // Same flow as incluirCanhoto, but the numeric key is nroReg and the procedure is
            // STP_INCLUIR_CHAVENFE_CONTEXP.
            BigDecimal nroReg = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nroReg");
            String chaveCte = XMLUtils.getAttributeAsString(paramsElem, "chaveCte");

            Connection conn = jdbc.getConnection();
            CallableStatement cstmt = conn.prepareCall("{call STP_INCLUIR_CHAVENFE_CONTEXP(?, ?)}");

            cstmt.setBigDecimal(1, nroReg);
            cstmt.setString(2, chaveCte);

            cstmt.execute();
            dwfEntityFacade.clearSessionCache("CHAVENFE");
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

}

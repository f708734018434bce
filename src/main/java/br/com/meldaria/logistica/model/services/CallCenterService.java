/*
 * Exposes four call-center operations. Each one reads its input from the "params" element of the
 * current request and adds the current time and the logged-in user's ID. It then hands the work to
 * a CallCenterHelper built on the DWF entity facade and that facade's JDBC wrapper. Every method
 * opens its own JapeSession and, in a finally block, closes the JDBC wrapper and then the session,
 * so nothing is held between calls. Three methods append the helper's returned XML to the response
 * body, while incluirCte adds nothing to the response.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.logistica.helper.CallCenterHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.jdom.Element;

public class CallCenterService {

    /**
     * Reads the note number from the nunota attribute and passes it to the helper together with
     * the user and timestamp; the helper's work is not echoed back in the response body.
     */
    public void incluirCte() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            // The session is opened first so that the facade lookups and helper calls below run
            // inside it; if open throws, hnd stays null and the finally block still runs.
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // This same JdbcWrapper is given to the helper, so the helper's queries use this
            // method's connection and are released by the finally block below.
            jdbc = dwfEntityFacade.getJdbcWrapper();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nunota");
            // One timestamp is taken per request and passed down, so everything the helper does
            // for this call receives the same instant.
            Timestamp dtNow = new Timestamp(System.currentTimeMillis());
            // The cast requires the authenticated principal to be an AuthenticationInfo; any other
            // type throws ClassCastException before the helper is reached.
            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            
            CallCenterHelper callCenterHelper = new CallCenterHelper(dwfEntityFacade,jdbc);
            callCenterHelper.incluirCte(nuNota,codUsuLogado,dtNow);
            
        } finally {
            // The JDBC wrapper is closed before the session, which is the reverse of the order in
            // which they were acquired.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Takes seq and id from the request and appends the element returned by the helper's
     * gerarAdiantamento to the response body.
     */
    public void gerarAdiantamento() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal seq = XMLUtils.getAttributeAsBigDecimal(paramsElem, "seq");
            BigDecimal id = XMLUtils.getAttributeAsBigDecimal(paramsElem, "id");
            Timestamp dtNow = new Timestamp(System.currentTimeMillis());
            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
            
            CallCenterHelper callCenterHelper = new CallCenterHelper(dwfEntityFacade,jdbc);
            ctx.getBodyElement().addContent(callCenterHelper.gerarAdiantamento(seq,id,codUsuLogado,dtNow)) ;
            
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    
    public void gerarDescontoCliente() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal seq = XMLUtils.getAttributeAsBigDecimal(paramsElem, "seq");
            BigDecimal id = XMLUtils.getAttributeAsBigDecimal(paramsElem, "id");
            Timestamp dtNow = new Timestamp(System.currentTimeMillis());
            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

            CallCenterHelper callCenterHelper = new CallCenterHelper(dwfEntityFacade,jdbc);
            // Calls the same helper entry point as gerarFinanceiro, but with a fixed first
            // argument of -1 and the flag true instead of a value read from recdesp.
            ctx.getBodyElement().addContent(callCenterHelper.gerarFinanceiro(-1,seq,id,codUsuLogado,dtNow,true));

        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    
    public void gerarFinanceiro() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            ServiceContext ctx = ServiceContext.getCurrent();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal seq = XMLUtils.getAttributeAsBigDecimal(paramsElem, "seq");
            BigDecimal id = XMLUtils.getAttributeAsBigDecimal(paramsElem, "id");
            // recdesp is the only input here that gerarDescontoCliente does not read.
            BigDecimal recDesp = XMLUtils.getAttributeAsBigDecimal(paramsElem, "recdesp");
            Timestamp dtNow = new Timestamp(System.currentTimeMillis());
            BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

            CallCenterHelper callCenterHelper = new CallCenterHelper(dwfEntityFacade,jdbc);
            // intValue drops any fraction, so recdesp="1" gives 1, "-1" gives -1 and "1.9" gives
            // 1; the flag passed is false, the opposite of gerarDescontoCliente.
            ctx.getBodyElement().addContent(callCenterHelper.gerarFinanceiro(recDesp.intValue(),seq,id,codUsuLogado,dtNow,false));

        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

}

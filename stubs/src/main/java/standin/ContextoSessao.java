/*
 * Records setRollbackOnly in a flag that getRollbackOnly reads back, keeps one context-data map
 * for the object's life, and throws IllegalStateException naming the member for most other
 * SessionContext members.
 */
package standin;

import java.security.Identity;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

/**
 * Stands in for the EJB container's SessionContext that the host hands each bean it creates: it
 * records setRollbackOnly (the runner then rolls the call's transaction back); what no add-on code
 * calls is not available here.
 */
@SuppressWarnings("deprecation")
public class ContextoSessao implements SessionContext {

    private boolean rollbackOnly;
    private final Map<String, Object> dados = new HashMap<String, Object>();

    public void setRollbackOnly() {
        rollbackOnly = true;
    }

    public boolean getRollbackOnly() {
        return rollbackOnly;
    }

    public Properties getEnvironment() {
        return new Properties();
    }

    public Map<String, Object> getContextData() {
        return dados;
    }

    public boolean wasCancelCalled() {
        return false;
    }

    private static IllegalStateException indisponivel(String metodo) {
        return new IllegalStateException("SessionContext." + metodo + " não está disponível no host stand-in");
    }

    public EJBLocalObject getEJBLocalObject() {
        throw indisponivel("getEJBLocalObject");
    }

    public EJBObject getEJBObject() {
        throw indisponivel("getEJBObject");
    }

    public MessageContext getMessageContext() {
        throw indisponivel("getMessageContext");
    }

    public <T> T getBusinessObject(Class<T> tipo) {
        throw indisponivel("getBusinessObject");
    }

    @SuppressWarnings("rawtypes")
    public Class getInvokedBusinessInterface() {
        throw indisponivel("getInvokedBusinessInterface");
    }

    public EJBHome getEJBHome() {
        throw indisponivel("getEJBHome");
    }

    public EJBLocalHome getEJBLocalHome() {
        throw indisponivel("getEJBLocalHome");
    }

    public Identity getCallerIdentity() {
        throw indisponivel("getCallerIdentity");
    }

    /**
     * Throws here, whereas an EJB container answers with the caller's principal.
     */
    public Principal getCallerPrincipal() {
        throw indisponivel("getCallerPrincipal");
    }

    public boolean isCallerInRole(Identity papel) {
        throw indisponivel("isCallerInRole");
    }

    public boolean isCallerInRole(String papel) {
        throw indisponivel("isCallerInRole");
    }

    public UserTransaction getUserTransaction() {
        throw indisponivel("getUserTransaction");
    }

    public TimerService getTimerService() {
        throw indisponivel("getTimerService");
    }

    public Object lookup(String nome) {
        throw indisponivel("lookup");
    }
}

/*
 * Concrete session bean over IntegracaoSPBean. Its lifecycle callbacks forward to the parent,
 * while ejbCreate, unsetSessionContext and the constructor do nothing, so every operation and the
 * stored context come from the parent.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class IntegracaoSPSession extends IntegracaoSPBean implements SessionBean {
    public IntegracaoSPSession() {
    }

    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    /**
     * This forwarding lets the parent store the context that failed operations hand to
     * throwExceptionRollingBack.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {
    }

    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    public void ejbCreate() throws CreateException {
    }
}

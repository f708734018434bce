/*
 * Public session bean class over GestaoFrotasJobBean. Its lifecycle callbacks only forward to the
 * parent, whose setSessionContext stores the context and whose other callbacks are empty.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class GestaoFrotasJobSession extends GestaoFrotasJobBean implements SessionBean {

    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    /**
     * No-op; the context stored by the parent is never cleared here.
     */
    public void unsetSessionContext() {
    }

    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    /**
     * Método de criação do bean no container.
     */
    public void ejbCreate() throws CreateException {
    }
}

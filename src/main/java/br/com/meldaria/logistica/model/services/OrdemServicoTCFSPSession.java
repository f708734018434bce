/*
 * Session-bean class that forwards the container's activation, passivation, context-setting and
 * removal callbacks to OrdemServicoTCFSPBean. ejbCreate and unsetSessionContext are left empty, so
 * creation adds no setup of its own.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class OrdemServicoTCFSPSession extends OrdemServicoTCFSPBean implements SessionBean {

    public void ejbActivate()
            throws EJBException, RemoteException {
        super.ejbActivate();
    }

    public void ejbPassivate()
            throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    public void setSessionContext(
            SessionContext ctx)
            throws EJBException, RemoteException {
        // The context goes to the base class, which holds it for later use by its business
        // methods.
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {
    }

    public void ejbRemove()
            throws EJBException, RemoteException {
        super.ejbRemove();
    }

    /**
     * Under the EJB lifecycle, setSessionContext has already run by the time ejbCreate is called,
     * so there is nothing left to initialise here.
     */
    public void ejbCreate() throws CreateException {
    }

}

/*
 * Concrete session bean class for ProtocoloSP; its lifecycle overrides only delegate to
 * ProtocoloSPBean, which holds the session context and the service methods.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ProtocoloSPSession extends ProtocoloSPBean implements SessionBean {


    @Override
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    @Override
    public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
        super.setSessionContext(sessionContext);
    }

    /**
     * Empty, and not one of the SessionBean callbacks overridden here.
     */
    public void unsetSessionContext() {
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    /**
     * Creation needs no setup, since ProtocoloSPBean's field initialisers already set its fields.
     */
    public void ejbCreate() throws CreateException {

    }

}

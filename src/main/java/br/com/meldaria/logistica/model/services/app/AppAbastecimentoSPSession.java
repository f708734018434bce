/*
 * Concrete session bean class for AppAbastecimentoSP, with the same layout as ProtocoloSPSession:
 * lifecycle overrides delegate to AppAbastecimentoSPBean, and ejbCreate and unsetSessionContext do
 * nothing.
 */
package br.com.meldaria.logistica.model.services.app;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AppAbastecimentoSPSession extends AppAbastecimentoSPBean implements SessionBean {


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

    public void unsetSessionContext() {
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    /**
     * No creation work is needed because the parent's field initialisers already set up Gson and
     * the monitor.
     */
    public void ejbCreate() throws CreateException {

    }

}

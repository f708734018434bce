/*
 * Public session bean class over InicializacaoSopLogisticaJobBean. Each callback forwards to the
 * parent, where only setSessionContext does anything: it stores the context.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class InicializacaoSopLogisticaJobSession extends InicializacaoSopLogisticaJobBean implements SessionBean {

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
     * No-op; the parent's stored context stays in place after this call.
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

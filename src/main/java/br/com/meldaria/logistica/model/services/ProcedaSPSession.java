/*
 * Concrete session-bean class the container instantiates for ProcedaSP. It inherits gerarArquivo
 * from ProcedaSPBean and forwards each lifecycle callback up. ejbCreate and unsetSessionContext
 * are empty because ProcedaSPBean defines neither.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ProcedaSPSession extends ProcedaSPBean implements SessionBean {

    public ProcedaSPSession() {
    }

    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    /**
     * Forwarding the context is what gives the inherited gerarArquivo a context for its rollback
     * path.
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

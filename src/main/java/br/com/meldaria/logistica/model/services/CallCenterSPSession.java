/*
 * Concrete bean class over CallCenterSPBean: ejbCreate and unsetSessionContext are empty, and
 * every other override just calls the superclass.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CallCenterSPSession extends CallCenterSPBean implements SessionBean {

	public void ejbCreate() throws CreateException {}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}


	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}


	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// The super call must stay, since each action's error path reads the context the
		// superclass stores.
		super.setSessionContext(ctx);
	}


	public void unsetSessionContext() {}


	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
		
}

/*
 * Session bean class that hooks the container lifecycle into IntegracaoRepomJobBean: activation,
 * passivation, context setup and removal each forward to the superclass.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class IntegracaoRepomJobSession extends IntegracaoRepomJobBean implements SessionBean {
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * The container calls this on instance creation; it does no setup of its own.
	 */
	public void ejbCreate() throws CreateException {
	}
}

/*
 * Home interface for OrdemCargaTMSSP: create() returns a new remote reference, and the two
 * constants give the component-environment and global JNDI lookup names.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface OrdemCargaTMSSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/OrdemCargaTMSSP";
	public static final String JNDI_NAME = "br/com/meldaria/logistica/model/services/OrdemCargaTMSSP";

	public OrdemCargaTMSSP create() throws CreateException, RemoteException;
}

/*
 * Remote home for CallCenterSP whose create may also throw RemoteException; JNDI_NAME mirrors the
 * interface's package path, while COMP_NAME is the environment-relative name.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CallCenterSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/CallCenterSP";
	public static final String JNDI_NAME = "br/com/meldaria/logistica/model/services/CallCenterSP";

	public CallCenterSP create() throws CreateException, RemoteException;

}

/*
 * Home interface for OrdemServicoTCFSP: create() returns a new remote reference, and the constants
 * give its component-environment and global JNDI names.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface OrdemServicoTCFSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/OrdemServicoTCFSP";
	public static final String JNDI_NAME = "br/com/meldaria/logistica/model/services/OrdemServicoTCFSP";

	public OrdemServicoTCFSP create() throws CreateException, RemoteException;
}

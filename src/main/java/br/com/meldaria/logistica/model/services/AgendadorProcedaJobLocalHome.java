package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AgendadorProcedaJobLocalHome extends EJBHome {
	
	/**
	 * Both names must match the bean's deployment entries for lookups to find it.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/AgendadorProcedaJob";
	public static final String JNDI_NAME = "AgendadorProcedaJob";

	public AgendadorProcedaJobLocal create() throws CreateException, RemoteException;
}

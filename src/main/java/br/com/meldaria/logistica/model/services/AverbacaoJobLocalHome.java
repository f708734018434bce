/*
 * Local home that creates AverbacaoJobLocal instances; COMP_NAME is the environment-relative
 * lookup name and JNDI_NAME the short bound name.
 */
package br.com.meldaria.logistica.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AverbacaoJobLocalHome extends EJBLocalHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/AverbacaoJob";
	public static final String JNDI_NAME = "AverbacaoJob";

	public AverbacaoJobLocal create() throws CreateException;
}

/*
 * Home interface: clients look the bean up under JNDI_NAME or, within a component, COMP_NAME, and
 * create() returns the remote ComposicaoSP.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ComposicaoSPHome extends EJBHome {
  public static final String JNDI_NAME = "br/com/meldaria/logistica/model/services/ComposicaoSP";
  
  public static final String COMP_NAME = "java:comp/env/ejb/ComposicaoSP";
  
  ComposicaoSP create() throws RemoteException, CreateException;
}

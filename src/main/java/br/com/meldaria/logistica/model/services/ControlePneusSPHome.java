/*
 * Home interface for ControlePneusSP: clients look it up under JNDI_NAME, or under COMP_NAME
 * inside a component, and call create() to get a remote reference.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ControlePneusSPHome extends EJBHome {
  public static final String JNDI_NAME = "br/com/meldaria/logistica/model/services/ControlePneusSP";
  
  public static final String COMP_NAME = "java:comp/env/ejb/ControlePneusSP";
  
  ControlePneusSP create() throws RemoteException, CreateException;
}

/*
 * Home interface for ControlePortariaTCFSP: clients look it up under JNDI_NAME, or under COMP_NAME
 * inside a component, and create() returns the remote reference.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ControlePortariaTCFSPHome extends EJBHome {
  public static final String JNDI_NAME = "br/com/meldaria/logistica/model/services/ControlePortariaTCFSP";
  
  public static final String COMP_NAME = "java:comp/env/ejb/ControlePortariaTCFSP";
  
  ControlePortariaTCFSP create() throws RemoteException, CreateException;
}

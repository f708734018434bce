/*
 * Home interface that clients use to create the integration session bean; COMP_NAME and JNDI_NAME
 * hold its two lookup names.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface IntegracaoSPHome extends EJBHome {
    String COMP_NAME = "java:comp/env/ejb/IntegracaoSP";
    String JNDI_NAME = "br/com/meldaria/logistica/model/services/IntegracaoSP";

    IntegracaoSP create() throws CreateException, RemoteException;
}

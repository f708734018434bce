/*
 * EJB home interface used to create ProtocoloSP instances, with the component-environment and
 * global JNDI names for lookup.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ProtocoloSPHome extends EJBHome {
    String COMP_NAME = "java:comp/env/ejb/ProtocoloSP";
    String JNDI_NAME = "br/com/meldaria/logistica/model/services/ProtocoloSP";

    ProtocoloSP create() throws CreateException, RemoteException;
}

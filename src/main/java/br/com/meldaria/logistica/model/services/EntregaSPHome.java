/*
 * Home interface for looking up and creating EntregaSP beans, with their global JNDI and component
 * environment names.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public interface EntregaSPHome
    extends javax.ejb.EJBHome
{

    /**
     * Global lookup name, matching the package path of the remote interface.
     */
    public static final String JNDI_NAME = "br/com/meldaria/logistica/model/services/EntregaSP";
    public static final String COMP_NAME = "java:comp/env/ejb/EntregaSP";

    public EntregaSP create()
        throws CreateException, RemoteException;

}

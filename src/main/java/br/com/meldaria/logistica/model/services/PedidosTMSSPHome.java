/*
 * EJB home for PedidosTMSSP. The constants give the global JNDI name and the component-environment
 * name used to look the bean up.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface PedidosTMSSPHome
        extends EJBHome {
    public static final String JNDI_NAME = "br/com/meldaria/logistica/model/services/PedidosTMSSP";
    public static final String COMP_NAME = "java:comp/env/ejb/PedidosTMSSP";

    public abstract PedidosTMSSP create()
            throws CreateException, RemoteException;
}

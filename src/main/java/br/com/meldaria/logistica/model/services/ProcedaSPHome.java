/*
 * EJB home for ProcedaSP. The constants give the global JNDI name and the component-environment
 * name used for lookups.
 */
package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ProcedaSPHome
        extends EJBHome {
    public static final String JNDI_NAME = "br/com/meldaria/logistica/model/services/ProcedaSP";
    public static final String COMP_NAME = "java:comp/env/ejb/ProcedaSP";

    public abstract ProcedaSP create()
            throws CreateException, RemoteException;
}

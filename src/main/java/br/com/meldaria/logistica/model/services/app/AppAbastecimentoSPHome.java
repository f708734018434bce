/*
 * EJB home interface for creating AppAbastecimentoSP instances; COMP_NAME is the
 * component-environment reference and JNDI_NAME is the global lookup name.
 */
package br.com.meldaria.logistica.model.services.app;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface  AppAbastecimentoSPHome extends EJBHome {
    public static final String COMP_NAME = "java:comp/env/ejb/AppAbastecimentoSP";

    public static final String JNDI_NAME = "br/com/meldaria/logistica/model/services/app/AppAbastecimentoSP";

    public AppAbastecimentoSP create() throws CreateException, RemoteException;
}

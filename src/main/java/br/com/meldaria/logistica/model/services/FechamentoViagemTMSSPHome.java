package br.com.meldaria.logistica.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Remote home of the trip closing service bean. The container uses it to create bean instances.
 */
public interface FechamentoViagemTMSSPHome extends EJBHome {

    /**
     * Componente de nomeacao do bean de servico no contexto web.
     */
    public static final String COMP_NAME = "java:comp/env/ejb/FechamentoViagemTMSSP";

    /**
     * Nome JNDI do bean de serviço.
     */
    public static final String JNDI_NAME = "br/com/meldaria/logistica/model/services/FechamentoViagemTMSSP";

    /**
     * Cria uma nova instância de FechamentoViagemTMSSP
     */
    public FechamentoViagemTMSSP create() throws CreateException, RemoteException;
}

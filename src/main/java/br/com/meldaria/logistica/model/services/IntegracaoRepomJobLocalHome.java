package br.com.meldaria.logistica.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Interface Home para o IntegracaoRepomJobBean. Esta é a interface
 * retornada pelo servidor de aplicação para o cliente EJB. Ela é utilizada para
 * "construir" um EJBObject.
 * 
 */
public interface IntegracaoRepomJobLocalHome extends EJBLocalHome {

    /**
     * Componente de nomeacao do bean de servico no contexto web.
     */
    public static final String COMP_NAME = "java:comp/env/ejb/IntegracaoRepomJob";

    /**
     * Nome JNDI do bean de serviço.
     */
    public static final String JNDI_NAME = "IntegracaoRepomJob";

    /**
     * Cria uma nova instância de IntegracaoRepomJobLocal
     */
	public IntegracaoRepomJobLocal create() throws CreateException;

}

package br.com.meldaria.logistica.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Interface Home para o InicializacaoSopLogisticaJobBean. Esta é a interface
 * retornada pelo servidor de aplicação para o cliente EJB. Ela é utilizada para
 * "construir" um EJBObject.
 * 
 */
public interface InicializacaoSopLogisticaJobLocalHome extends EJBLocalHome {

    /**
     * Componente de nomeacao do bean de servico no contexto web.
     */
    public static final String COMP_NAME = "java:comp/env/ejb/InicializacaoSopLogisticaJob";

    /**
     * Nome JNDI do bean de serviço.
     */
    public static final String JNDI_NAME = "InicializacaoSopLogisticaJob";

    /**
     * Cria uma nova instância de InicializacaoSopLogisticaJobLocal
     */
	public InicializacaoSopLogisticaJobLocal create() throws CreateException;

}

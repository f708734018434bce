/*
 * Remote EJB interface for the app operations incluirAbastecimento and loginApp, each taking the
 * service context.
 */
package br.com.meldaria.logistica.model.services.app;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface AppAbastecimentoSP extends EJBObject {

    void incluirAbastecimento(ServiceContext serviceContext);
    void loginApp(ServiceContext serviceContext);

}

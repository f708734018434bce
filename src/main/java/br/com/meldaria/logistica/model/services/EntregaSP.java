/*
 * Remote EJB interface for the delivery service's vehicle-plate login.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.ws.ServiceContext;

public interface EntregaSP
    extends javax.ejb.EJBObject
{

	void loginPlaca(ServiceContext serviceContext);

}

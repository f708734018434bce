/*
 * Remote EJB interface exposing the two protocol operations, each receiving the service request
 * context.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface ProtocoloSP extends EJBObject {

    void incluirCanhoto(ServiceContext serviceContext);

    void incluirNotaExpedicao(ServiceContext serviceContext);

}

/*
 * Remote EJB interface exposing the ComposicaoSP validation as one operation.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface ComposicaoSP extends EJBObject {
  void validarComposicaoRepom(ServiceContext paramServiceContext);
}

/*
 * Remote EJB interface exposing the single efetuarSaida operation of ControlePortariaTCF.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface ControlePortariaTCFSP extends EJBObject {
  void efetuarSaida(ServiceContext paramServiceContext);
}

/*
 * Remote EJB interface with eleven ControlePneus operations. Each takes a ServiceContext and
 * returns void, and ControlePneusSPBean implements each one by delegating to the
 * ControlePneusService method of the same name.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface ControlePneusSP extends EJBObject {
  void getInfoEstoque(ServiceContext paramServiceContext);
  
  void getInfoVeiculo(ServiceContext paramServiceContext);
  
  void mudarPosicao(ServiceContext paramServiceContext);
  
  void colocarNoEstoque(ServiceContext paramServiceContext);
  
  void colocarNoRecape(ServiceContext paramServiceContext);
  
  void registrarEvento(ServiceContext paramServiceContext);
  
  void colocarNaSucataDescarte(ServiceContext paramServiceContext);
  
  void gerarNumerosFogo(ServiceContext paramServiceContext);
  
  void getUltimoNumerosFogo(ServiceContext paramServiceContext);
  
  void marcaPneusConferido(ServiceContext paramServiceContext);
  
  void baixarRelatorio(ServiceContext paramServiceContext);
}

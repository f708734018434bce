/*
 * Remote EJB contract whose four void methods each receive the caller's ServiceContext;
 * CallCenterSPBean implements them by calling the same-named CallCenterService method.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

/**
 * Acoes na tela de Call Center
 *
 */


public interface CallCenterSP extends EJBObject {

	public void incluirCte(ServiceContext ctx);
	
	public void gerarAdiantamento(ServiceContext ctx);
	
	public void gerarDescontoCliente(ServiceContext ctx);
	
	public void gerarFinanceiro(ServiceContext ctx);
	
}

/*
 * Remote EJB interface for the four service-order operations that OrdemServicoTCFSPBean
 * implements.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface OrdemServicoTCFSP extends EJBObject {
	public void reabrirOS(ServiceContext sctx);

	public void finalizarOS(ServiceContext sctx);

	public void finalizarServico(ServiceContext sctx);

	public void gerarRequisicao(ServiceContext sctx);
}

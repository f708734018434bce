/*
 * Remote EJB interface for freight quotation: order generation, e-mail queueing and freight value
 * calculation.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.ws.ServiceContext;

public interface CotacaoFreteSP
    extends javax.ejb.EJBObject
{

	void gerarPedido(ServiceContext serviceContext);

	void enviarEmail(ServiceContext serviceContext);

	void calcularValorFrete(ServiceContext serviceContext);


}

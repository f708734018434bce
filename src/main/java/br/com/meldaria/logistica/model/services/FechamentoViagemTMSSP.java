/*
 * Remote EJB interface for trip closing in the TMS. It covers fetching and printing closing
 * cheques, reprinting and cancelling a cheque, and paying CIOT balances through several payment
 * providers. Each operation takes the current ServiceContext and returns nothing, so results
 * travel in the context.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.ws.ServiceContext;

public interface FechamentoViagemTMSSP
    extends javax.ejb.EJBObject
{

	void getFinanceirosChequeFechamento(ServiceContext serviceContext);

	void imprimirChequesFechamento(ServiceContext serviceContext);

	void reimprimirCheque(ServiceContext serviceContext);

	void cancelarCheque(ServiceContext serviceContext);

	void pagarSaldoCIOTPamcard(ServiceContext serviceContext);

	void efetivarSaldoPamcard(ServiceContext serviceContext);

	void encerrarContratoFretePamcard(ServiceContext serviceContext);

	void pagarSaldoCIOTEfrete(ServiceContext serviceContext);

	void pagarSaldoCIOTRepom(ServiceContext serviceContext);

	void pagarSaldoCIOTPagbem(ServiceContext serviceContext);

	void pagarSaldoCIOTTarget(ServiceContext serviceContext);

}

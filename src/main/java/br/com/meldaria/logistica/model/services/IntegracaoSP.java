/*
 * Remote client view of a session bean, where each operation takes one ServiceContext and returns
 * nothing. Inputs are read from that context, and any outcome reaches the caller only through it
 * or through side effects. Operations come in groups that share a name suffix. Most groups cover a
 * contract or trip lifecycle (issue, alter, effect, cancel) plus route and toll queries. The
 * interface itself imposes no call order between them.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface IntegracaoSP extends EJBObject {

	public void emiteContratoRepom(ServiceContext ctx);
	
	/**
	 * Shares its suffix with the issue operation above, but nothing in the interface forces it to
	 * run first.
	 */
	public void validarAberturaContratoRepom(ServiceContext ctx);

	public void cancelarContratoRepom(ServiceContext ctx);

	public void carregaOperacoesRepom(ServiceContext ctx);

	public void solicitarRoteiroRepom(ServiceContext ctx);

	public void consultarRoteiroRepom(ServiceContext ctx);

	public void interromperContratoRepom(ServiceContext ctx);

	public void autorizaPagamentoRepom(ServiceContext ctx);

	public void consultarValorPedagioRepom(ServiceContext ctx);

	public void comprarPedagioCartaoRepom(ServiceContext ctx);
	
	public void obterCustoRotaSemParar(ServiceContext ctx);
	
	public void importarRotasSemParar(ServiceContext ctx);
	
	public void comprarViagemSemParar(ServiceContext ctx);
	
	public void cancelarViagemSemParar(ServiceContext ctx);
	
	public void imprimirReciboSemParar(ServiceContext ctx);
	
	/**
	 * Unlike its neighbours, this name has no suffix, so the signature alone does not tie it to
	 * the group around it.
	 */
	public void obterReciboViagem(ServiceContext ctx);
	
	public void emitirContratoPamcard(ServiceContext ctx);

	public void incluirViagemPamcard(ServiceContext ctx);

	public void efetivarViagemPamcard(ServiceContext ctx);

	public void efetivarPedagioPamcard(ServiceContext ctx);

	public void cancelarViagemPamcard(ServiceContext ctx);

	public void alterarContratoPamcard(ServiceContext ctx);

	public void consultarValorPedagioPamcard(ServiceContext ctx);

	/**
	 * It also has no suffix; like every method here it takes only ctx, so which contract it
	 * updates must be carried inside that context.
	 */
	public void atualizarItemFrete(ServiceContext ctx);

	/**
	 * Despite the get prefix, it returns void, so the summary can only reach the caller through
	 * ctx.
	 */
	public void getResumoAlterarContratoPamcard(ServiceContext ctx);

	public void emiteContratoSigaFacil(ServiceContext ctx);

	public void efetivarViagemSigaFacil(ServiceContext ctx);

	public void cancelarViagemSigaFacil(ServiceContext ctx);

	public void emiteContratoPagoEfrete(ServiceContext ctx);

	public void emiteContratoGratuitoEfrete(ServiceContext ctx);

	public void cancelaContratoEfrete(ServiceContext ctx);

	public void encerrarContratoEfrete(ServiceContext ctx);

	public void pagarSaldoContratoEfrete(ServiceContext ctx);

	public void consultarPedagioEfrete(ServiceContext ctx);

	public void emitirValePedagioEfrete(ServiceContext ctx);

	public void obterReciboValePedagioEfrete(ServiceContext ctx);

	public void cancelarValePedagioEfrete(ServiceContext ctx);

	public void consultarRoteiroTarget(ServiceContext ctx);

	public void cadastrarRoteiroTarget(ServiceContext ctx);

	public void consultarPedagioTarget(ServiceContext ctx);

	public void comprarPedagioCartaoTarget(ServiceContext ctx);

	public void confirmarCompraPedagioTarget(ServiceContext ctx);

	public void baixarReciboPedagioTarget(ServiceContext ctx);

	public void cancelarCompraPedagioTarget(ServiceContext ctx);

	public void emitirContratoTarget(ServiceContext ctx);

	public void cancelarContratoTarget(ServiceContext ctx);

	public void cancelarViagemPagBem(ServiceContext ctx);

	public void emiteContratoPagBem(ServiceContext ctx);

	public void emitePedagioAvulsoPagBem(ServiceContext ctx);

	/**
	 * It pairs by name with the standalone toll issue just above but drops that group's suffix.
	 */
	public void cancelarPedagioAvulso(ServiceContext ctx);

	public void buscaRoteiroPagBem(ServiceContext ctx);

	public void criarRoteiroPagBem(ServiceContext ctx);

	public void calcularPedagioPagBem(ServiceContext ctx);
}

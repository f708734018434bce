/*
 * Remote EJB interface listing the load-order operations a client can invoke on the
 * OrdemCargaTMSSP session bean. Every method takes only a ServiceContext and returns nothing, so
 * any data a call needs or produces has to travel through that context or through side effects.
 * Clients obtain an instance from OrdemCargaTMSSPHome.create().
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

/**
 * The methods do not depend on each other in this interface, and nothing here enforces a calling
 * order between them.
 */
public interface OrdemCargaTMSSP extends EJBObject {
	public void getInfoParceiro(ServiceContext sctx);

	public void confirmarOrdemCarga(ServiceContext sctx);

	public void cancelarOrdemCarga(ServiceContext sctx);

	public void solicitarAprovacao(ServiceContext sctx);

	public void gerarViagemNotas(ServiceContext sctx);

	public void gerarViagemCte(ServiceContext sctx);

	public void gerarCteNotas(ServiceContext sctx);

	public void gerarViagem(ServiceContext sctx);

	public void cancelarPedido(ServiceContext sctx);

	public void cancelarOrdemCarregamento(ServiceContext sctx);

	public void calcularValoresAfretamento(ServiceContext sctx);

	public void confirmarAfretamento(ServiceContext sctx);

	public void gerarPedido(ServiceContext sctx);

	public void desfazerConfirmacaoAfretamento(ServiceContext sctx);

	public void confirmarOrdemCarregamento(ServiceContext sctx);

	public void gerarViagemOrdemCarregamento(ServiceContext sctx);

	public void gerarCteNfse(ServiceContext sctx);

	/**
	 * Unlike its neighbours, this name and calcularValorFreteMotorista start with a different verb
	 * form; callers must use the names exactly as declared.
	 */
	public void calculaValoresFrete(ServiceContext sctx);

	public void calcularValorFreteMotorista(ServiceContext sctx);

	public void getValorFreteMotoristaAfretamento(ServiceContext sctx);

	public void marcarCartaFreteImpressa(ServiceContext sctx);

	public void processarNotaFiscalParaCte(ServiceContext sctx);

	public void importarNFe(ServiceContext sctx);

	public void atualizaOrdemCarregamento(ServiceContext sctx);

	public void gerarFinanceirosCheques(ServiceContext sctx);

	public void getFinanceiroCheque(ServiceContext sctx);

	public void realizarAdiantamentoMotoristas(ServiceContext sctx);

	public void pagarSaldoPamcard(ServiceContext sctx);

	public void vincularOrdemCargaFilha(ServiceContext sctx);

	public void criarManifestoOrdemCargaFilha(ServiceContext sctx);

	public void gerarOrdemCarregamentoCte(ServiceContext sctx);

	public void getDadosCte(ServiceContext sctx);

	public void alterarDadosCte(ServiceContext sctx);

	public void getInfoSeguro(ServiceContext sctx);
}

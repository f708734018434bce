/*
 * Exposes the service's operations as session-bean methods, each forwarding to a new
 * OrdemCargaTMSService. Every operation runs inside monitor.measureJava under the label
 * "OrdemCargaTMSService." plus the method name. Any Exception from that call goes to
 * throwExceptionRollingBack, which hands it to JapeContext together with the stored
 * SessionContext. Most methods ignore their ServiceContext argument. cancelarPedido and
 * gerarPedido read the JSON request body and pass typed values or loaded records to the service.
 * setSessionContext must have run first, or the rollback path receives a null context.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.devcenter.dao.JapeContext;
import br.com.meldaria.devcenter.gson.GsonBuilderInstance;
import br.com.meldaria.devcenter.performance.PerformanceMonitor;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import kotlin.Unit;

import shadow.com.google.gson.Gson;

class OrdemCargaTMSSPBean implements SessionBean {
	/**
	 * Stays null until the container calls setSessionContext; only throwExceptionRollingBack reads
	 * it.
	 */
	protected SessionContext context;
	/**
	 * Only cancelarPedido and gerarPedido use it, to turn JSON elements from the request into
	 * BigDecimal keys and values.
	 */
	private Gson gson = GsonBuilderInstance.getGson();
	private Unit unitKt = Unit.INSTANCE;
	/**
	 * The monitor wraps every service call in this bean, so it is the one place where operation
	 * labels are registered.
	 */
	private PerformanceMonitor monitor = PerformanceMonitor.INSTANCE;
	protected ServiceContext sCtx;

	/**
	 * Empty container callback; no field is saved or rebuilt on activation.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	/**
	 * Empty container callback; nothing is written out on passivation.
	 */
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	/**
	 * Delegates entirely to SPBeanUtils and touches none of this bean's fields.
	 */
	public void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Empty container callback; the bean releases nothing on removal.
	 */
	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Single exit for failures: every service method's catch block ends here, passing the error
	 * and the stored session context to JapeContext. Because it is declared to throw
	 * MGEModelException, callers see that type rather than the raw exception when JapeContext
	 * rethrows.
	 */
	public void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		JapeContext.throwExceptionRollingBack(e, context);
    }

	/**
	 * Container callback that supplies the context needed later by throwExceptionRollingBack.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		context = ctx;
	}

	/**
	 * Pattern shared by every method below. A fresh OrdemCargaTMSService is built per call, so no
	 * service state carries over between requests. The call runs inside measureJava, and any
	 * Exception escaping it, including one raised inside the lambda, is routed to
	 * throwExceptionRollingBack. sctx is not forwarded, so the service gets nothing from this
	 * argument.
	 */
	public void getInfoParceiro(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.getInfoParceiro", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.getInfoParceiro();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Same wrapper as getInfoParceiro. When adding a method, keep the monitor label equal to the
	 * service method name so measurements stay matched.
	 */
	public void confirmarOrdemCarga(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.confirmarOrdemCarga", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.confirmarOrdemCarga();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	public void cancelarOrdemCarga(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.cancelarOrdemCarga", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.cancelarOrdemCarga();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Same wrapper; the operation is started without passing any request data from this bean.
	 */
	public void solicitarAprovacao(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.solicitarAprovacao", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.solicitarAprovacao();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * gerarViagemNotas, gerarViagemCte, gerarCteNotas and gerarViagem each wrap their own service
	 * method, with separate labels and separate rollback handling.
	 */
	public void gerarViagemNotas(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.gerarViagemNotas", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.gerarViagemNotas();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	public void gerarViagemCte(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.gerarViagemCte", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.gerarViagemCte();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	public void gerarCteNotas(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.gerarCteNotas", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.gerarCteNotas();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	public void gerarViagem(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.gerarViagem", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.gerarViagem();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * One of only two methods that read the request here: nuNota comes from the body's "nuNota"
	 * key and the user from the authenticated session.
	 */
	public void cancelarPedido(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.cancelarPedido", () -> {
            JsonObject jsonReq = sctx.getJsonRequestBody();
			BigDecimal nuNota = (BigDecimal) gson.fromJson(jsonReq.get("nuNota"), BigDecimal.class);
			// If the authentication object is not an AuthenticationInfo, the cast throws
			// ClassCastException, which is caught below and rolled back like any service failure.
			BigDecimal usuarioLogado = ((AuthenticationInfo) sctx.getAutentication()).getUserID();
			// The DWF facade is taken here and passed in, so the service works through the same
			// facade instance this bean obtained.
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.cancelarPedido(nuNota, usuarioLogado, dwfEntityFacade);
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Plain wrapper; compare cancelarOrdemCarga, which is labelled and dispatched separately.
	 */
	public void cancelarOrdemCarregamento(ServiceContext sctx)
			throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.cancelarOrdemCarregamento", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.cancelarOrdemCarregamento();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Plain wrapper around the charter value calculation; no inputs are passed from this bean.
	 */
	public void calcularValoresAfretamento(ServiceContext sctx)
			throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.calcularValoresAfretamento", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.calcularValoresAfretamento();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	public void confirmarAfretamento(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.confirmarAfretamento", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.confirmarAfretamento();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Unlike the other wrappers, all lookups run here and the service receives loaded records.
	 * Five records are resolved from keys in the request body before the service is built.
	 */
	public void gerarPedido(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.gerarPedido", () -> {
            JsonObject jsonReq = sctx.getJsonRequestBody();
            // Each object of the request names its record by its key fields; the records are read here.
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // Two objects from the body hold composite keys: afretamentoVO for the charter,
            // ordemCargaVO for the load order.
            JsonObject afretamento = jsonReq.getAsJsonObject("afretamentoVO");
            JsonObject ordemCarga = jsonReq.getAsJsonObject("ordemCargaVO");
            // Key order is CODEMP, ORDEMCARGA, CODAFT, and it must match the primary key order of
            // TmsAfretamento. Example: CODEMP 1, ORDEMCARGA 50, CODAFT 3 becomes the array [1, 50,
            // 3].
            Object[] chaveAfretamento = new Object[] { gson.fromJson(afretamento.get("CODEMP"), BigDecimal.class),
                    gson.fromJson(afretamento.get("ORDEMCARGA"), BigDecimal.class), gson.fromJson(afretamento.get("CODAFT"), BigDecimal.class) };
            DynamicVO afretamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsAfretamento", chaveAfretamento);
            // The item key reuses the three charter values and appends SEQUENCIA from
            // itemAfretamento, giving for example [1, 50, 3, 2]. This record is fetched as a
            // PersistentLocalEntity rather than a DynamicVO, unlike the other four.
            PersistentLocalEntity itemAfretamento = dwfEntityFacade.findEntityByPrimaryKey("TmsItensAfretamento", new Object[] { chaveAfretamento[0],
                    chaveAfretamento[1], chaveAfretamento[2], gson.fromJson(jsonReq.getAsJsonObject("itemAfretamento").get("SEQUENCIA"), BigDecimal.class) });
            // Vehicle is found by the single key CODVEICULO from the veiculoVO object.
            DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",
                    gson.fromJson(jsonReq.getAsJsonObject("veiculoVO").get("CODVEICULO"), BigDecimal.class));
            // The load order's two-part key is read from ordemCargaVO, not from afretamentoVO, so
            // the two objects can name different companies or orders.
            DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] {
                    gson.fromJson(ordemCarga.get("CODEMP"), BigDecimal.class), gson.fromJson(ordemCarga.get("ORDEMCARGA"), BigDecimal.class) });
            // Configuration is found by the single key CODCONF from configVO.
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao",
                    gson.fromJson(jsonReq.getAsJsonObject("configVO").get("CODCONF"), BigDecimal.class));
			// The service is built only after all five lookups; a lookup that throws stops the
			// call before gerarPedido runs.
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.gerarPedido(afretamentoVO, itemAfretamento, veiculoVO, ordemCargaVO, configVO);
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Plain wrapper; undoing a charter confirmation goes through the same rollback path as
	 * confirming it.
	 */
	public void desfazerConfirmacaoAfretamento(ServiceContext sctx)
			throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.desfazerConfirmacaoAfretamento", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.desfazerConfirmacaoAfretamento();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Plain wrapper around the service method of the same name.
	 */
	public void confirmarOrdemCarregamento(ServiceContext sctx)
			throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.confirmarOrdemCarregamento", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.confirmarOrdemCarregamento();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	public void gerarViagemOrdemCarregamento(ServiceContext sctx)
			throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.gerarViagemOrdemCarregamento", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.gerarViagemOrdemCarregamento();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Plain wrapper; any failure is rolled back through throwExceptionRollingBack.
	 */
	public void gerarCteNfse(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.gerarCteNfse", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.gerarCteNfse();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	public void calculaValoresFrete(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.calculaValoresFrete", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.calculaValoresFrete();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Plain wrapper; getValorFreteMotoristaAfretamento below is a separate service call with its
	 * own label.
	 */
	public void calcularValorFreteMotorista(ServiceContext sctx)
			throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.calcularValorFreteMotorista", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.calcularValorFreteMotorista();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	public void getValorFreteMotoristaAfretamento(ServiceContext sctx)
			throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.getValorFreteMotoristaAfretamento", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.getValorFreteMotoristaAfretamento();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Plain wrapper; no document or key is passed from this bean.
	 */
	public void marcarCartaFreteImpressa(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.marcarCartaFreteImpressa", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.marcarCartaFreteImpressa();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	public void processarNotaFiscalParaCte(ServiceContext sctx)
			throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.processarNotaFiscalParaCte", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.processarNotaFiscalParaCte();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Plain wrapper; the import takes no input through this bean.
	 */
	public void importarNFe(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.importarNFe", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.importarNFe();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	public void atualizaOrdemCarregamento(ServiceContext sctx)
			throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.atualizaOrdemCarregamento", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.atualizaOrdemCarregamento();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * gerarFinanceirosCheques and getFinanceiroCheque below each build their own service instance,
	 * so nothing is shared between the two calls.
	 */
	public void gerarFinanceirosCheques(ServiceContext sctx)
			throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.gerarFinanceirosCheques", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.gerarFinanceirosCheques();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	public void getFinanceiroCheque(ServiceContext sctx)
			throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.getFinanceiroCheque", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.getFinanceiroCheque();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	public void realizarAdiantamentoMotoristas(ServiceContext sctx)
			throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.realizarAdiantamentoMotoristas", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.realizarAdiantamentoMotoristas();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Plain wrapper; payment failures are rolled back like those of every other operation.
	 */
	public void pagarSaldoPamcard(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.pagarSaldoPamcard", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.pagarSaldoPamcard();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Linking and manifest creation for child orders are separate calls, each with its own service
	 * instance.
	 */
	public void vincularOrdemCargaFilha(ServiceContext sctx)
			throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.vincularOrdemCargaFilha", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.vincularOrdemCargaFilha();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	public void criarManifestoOrdemCargaFilha(ServiceContext sctx)
			throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.criarManifestoOrdemCargaFilha", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.criarManifestoOrdemCargaFilha();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	public void gerarOrdemCarregamentoCte(ServiceContext sctx)
			throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.gerarOrdemCarregamentoCte", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.gerarOrdemCarregamentoCte();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * getDadosCte and alterarDadosCte share no state here; each builds its own service instance.
	 */
	public void getDadosCte(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.getDadosCte", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.getDadosCte();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	public void alterarDadosCte(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.alterarDadosCte", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.alterarDadosCte();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Last wrapper, same pattern as getInfoParceiro.
	 */
	public void getInfoSeguro(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemCargaTMSService.getInfoSeguro", () -> {
			OrdemCargaTMSService controller = new OrdemCargaTMSService();
			controller.getInfoSeguro();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}
}

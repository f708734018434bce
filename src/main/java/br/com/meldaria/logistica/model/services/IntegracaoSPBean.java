/*
 * Exposes a set of integration operations as session-bean methods. Each operation hands a lambda
 * to the shared PerformanceMonitor's measureJava under the label "IntegracaoService.<operation>",
 * and that lambda creates a new IntegracaoService and calls the method of the same name. Only
 * atualizarItemFrete reads the JSON request body: it loads a hiring record through the DWF entity
 * facade and parses two decimal values before calling the service. Any Exception caught around the
 * monitored call goes to throwExceptionRollingBack, together with whatever SessionContext
 * setSessionContext stored, which is null until the container calls it. No field changes from one
 * operation to the next.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.devcenter.dao.JapeContext;
import br.com.meldaria.devcenter.gson.GsonBuilderInstance;
import br.com.meldaria.devcenter.performance.PerformanceMonitor;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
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

/**
 * Holds only shared helpers and the container's session context. Every operation below builds its
 * own IntegracaoService, so no service object outlives a single call.
 */
class IntegracaoSPBean implements SessionBean {
    /**
     * Read only by atualizarItemFrete, to turn JSON elements into BigDecimal values.
     */
    private Gson gson = GsonBuilderInstance.getGson();
    private Unit unitKt = null;
    /**
     * Shared instance taken from PerformanceMonitor.INSTANCE. Every operation passes its work to
     * measureJava with a label that names the service method.
     */
    private PerformanceMonitor monitor = PerformanceMonitor.INSTANCE;
    /**
     * Assigned only in setSessionContext and read only when a failure is handed to JapeContext.
     */
    protected SessionContext context;
    protected ServiceContext sCtx;

    public IntegracaoSPBean() {
        this.unitKt = Unit.INSTANCE;
    }

    /**
     * Has nothing to save or restore, because apart from the session context the fields hold
     * instances obtained at construction.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    /**
     * Passes the given ServiceContext to SPBeanUtils.setupContext and does not keep it in sCtx or
     * any other field.
     */
    public void setupContext(ServiceContext ctx) throws Exception {
        SPBeanUtils.setupContext(ctx);
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Every operation's catch block sends its failure here, with the stored session context. If
     * JapeContext returns instead of throwing, the operation that called this returns normally and
     * its caller sees no error.
     */
    public void throwExceptionRollingBack(final Throwable e) throws MGEModelException {
        JapeContext.throwExceptionRollingBack(e, this.context);
    }

    /**
     * Called by the container. Until it runs, context is null, and any operation that fails
     * earlier passes null on to JapeContext.
     */
    public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    /**
     * Serves as the template for the wrappers after it. It reads no input itself, a new service
     * object does the work, and any Exception is diverted to throwExceptionRollingBack instead of
     * leaving the method directly.
     */
    public void emiteContratoRepom(ServiceContext ctx) throws Exception {
        try {
            // The label is a string literal and is not derived from the method. Renaming an
            // operation therefore means editing this string by hand to keep the two in step.
            this.monitor.measureJava("IntegracaoService.emiteContratoRepom", () -> {
                // A fresh instance per call means nothing one operation computes is available to a
                // later one through this bean.
                IntegracaoService controller = new IntegracaoService();
                controller.emiteContratoRepom();
            });
        } catch (Exception e) {
            // Only Exception is caught, so an Error thrown inside the monitored work reaches the
            // caller without passing through throwExceptionRollingBack.
            this.throwExceptionRollingBack(e);
        }
    }

    /**
     * The bean records nothing when this runs. It does not force validarAberturaContratoRepom to
     * come before emiteContratoRepom; the caller decides the order.
     */
    public void validarAberturaContratoRepom(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.validarAberturaContratoRepom", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.validarAberturaContratoRepom();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void cancelarContratoRepom(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.cancelarContratoRepom", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.cancelarContratoRepom();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void carregaOperacoesRepom(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.carregaOperacoesRepom", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.carregaOperacoesRepom();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void solicitarRoteiroRepom(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.solicitarRoteiroRepom", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.solicitarRoteiroRepom();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    /**
     * Runs apart from solicitarRoteiroRepom. No request data travels from one to the other through
     * this bean, so each invocation stands alone here.
     */
    public void consultarRoteiroRepom(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.consultarRoteiroRepom", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.consultarRoteiroRepom();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void interromperContratoRepom(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.interromperContratoRepom", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.interromperContratoRepom();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void autorizaPagamentoRepom(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.autorizaPagamentoRepom", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.autorizaPagamentoRepom();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void consultarValorPedagioRepom(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.consultarValorPedagioRepom", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.consultarValorPedagioRepom();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void comprarPedagioCartaoRepom(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.comprarPedagioCartaoRepom", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.comprarPedagioCartaoRepom();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void obterCustoRotaSemParar(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.obterCustoRotaSemParar", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.obterCustoRotaSemParar();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void importarRotasSemParar(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.importarRotasSemParar", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.importarRotasSemParar();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    /**
     * comprarViagemSemParar and cancelarViagemSemParar share nothing on this bean. A cancellation
     * gets no trip data from an earlier purchase by way of these wrappers.
     */
    public void comprarViagemSemParar(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.comprarViagemSemParar", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.comprarViagemSemParar();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void cancelarViagemSemParar(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.cancelarViagemSemParar", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.cancelarViagemSemParar();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void imprimirReciboSemParar(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.imprimirReciboSemParar", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.imprimirReciboSemParar();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void obterReciboViagem(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.obterReciboViagem", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.obterReciboViagem();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void emitirContratoPamcard(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.emitirContratoPamcard", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.emitirContratoPamcard();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void incluirViagemPamcard(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.incluirViagemPamcard", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.incluirViagemPamcard();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    /**
     * efetivarViagemPamcard and efetivarPedagioPamcard are separate entries. Calling one does not
     * trigger the other here, so a caller that needs both must invoke each.
     */
    public void efetivarViagemPamcard(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.efetivarViagemPamcard", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.efetivarViagemPamcard();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void efetivarPedagioPamcard(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.efetivarPedagioPamcard", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.efetivarPedagioPamcard();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void cancelarViagemPamcard(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.cancelarViagemPamcard", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.cancelarViagemPamcard();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void alterarContratoPamcard(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.alterarContratoPamcard", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.alterarContratoPamcard();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void consultarValorPedagioPamcard(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.consultarValorPedagioPamcard", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.consultarValorPedagioPamcard();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    /**
     * Only operation that reads the request body. It expects the members afretamentoVO (the
     * hiring's key fields CODEMP, ORDEMCARGA and CODAFT; the hiring is read by them),
     * codTipoCobranca and novoValor. A missing codTipoCobranca or novoValor reaches Gson as null,
     * and Gson returns null for a null tree, so the service gets a null argument rather than an
     * error at this point.
     */
    public void atualizarItemFrete(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.atualizarItemFrete", () -> {
                // Runs inside the monitored work, so a missing or unreadable body takes the same
                // path as a failure raised by the service.
                JsonObject jsonReq = ctx.getJsonRequestBody();
                // The same facade instance both loads the hiring and is passed to the service, so
                // the service works through the facade that loaded the record.
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                // getAsJsonObject returns null when afretamentoVO is absent, and the next
                // statement then fails with a NullPointerException. If the member is present but
                // is not an object, this line fails with a ClassCastException.
                JsonObject afretamento = jsonReq.getAsJsonObject("afretamentoVO");
                // Builds the composite key in the order CODEMP, ORDEMCARGA, CODAFT. Each part may
                // be a JSON number or a numeric string; for example, "ORDEMCARGA": "4512" becomes
                // BigDecimal 4512. An absent key field becomes null in the key array.
                DynamicVO afretamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsAfretamento", new Object[] {
                        gson.fromJson(afretamento.get("CODEMP"), BigDecimal.class), gson.fromJson(afretamento.get("ORDEMCARGA"), BigDecimal.class),
                        gson.fromJson(afretamento.get("CODAFT"), BigDecimal.class) });
                BigDecimal codTipoCobranca = (BigDecimal) gson.fromJson(jsonReq.get("codTipoCobranca"), BigDecimal.class);
                // Gson reads the number's text straight into BigDecimal, so 1500.75 arrives as
                // 1500.75 with scale 2 and is never rounded through double.
                BigDecimal novoValor = (BigDecimal) gson.fromJson(jsonReq.get("novoValor"), BigDecimal.class);
                IntegracaoService controller = new IntegracaoService();
                // This is the only service call in the class that takes arguments. The facade, the
                // record and both values go in exactly as read above.
                controller.atualizarItemFrete(dwfEntityFacade, afretamentoVO, codTipoCobranca, novoValor);
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    /**
     * Runs apart from alterarContratoPamcard, and this bean passes no summary from one to the
     * other.
     */
    public void getResumoAlterarContratoPamcard(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.getResumoAlterarContratoPamcard", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.getResumoAlterarContratoPamcard();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void emiteContratoSigaFacil(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.emiteContratoSigaFacil", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.emiteContratoSigaFacil();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void efetivarViagemSigaFacil(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.efetivarViagemSigaFacil", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.efetivarViagemSigaFacil();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void cancelarViagemSigaFacil(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.cancelarViagemSigaFacil", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.cancelarViagemSigaFacil();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    /**
     * Neither emiteContratoPagoEfrete nor emiteContratoGratuitoEfrete receives a flag from here.
     * Which variant runs depends only on which entry the client invokes.
     */
    public void emiteContratoPagoEfrete(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.emiteContratoPagoEfrete", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.emiteContratoPagoEfrete();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void emiteContratoGratuitoEfrete(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.emiteContratoGratuitoEfrete", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.emiteContratoGratuitoEfrete();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void cancelaContratoEfrete(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.cancelaContratoEfrete", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.cancelaContratoEfrete();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void encerrarContratoEfrete(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.encerrarContratoEfrete", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.encerrarContratoEfrete();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void pagarSaldoContratoEfrete(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.pagarSaldoContratoEfrete", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.pagarSaldoContratoEfrete();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void consultarPedagioEfrete(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.consultarPedagioEfrete", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.consultarPedagioEfrete();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void emitirValePedagioEfrete(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.emitirValePedagioEfrete", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.emitirValePedagioEfrete();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void obterReciboValePedagioEfrete(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.obterReciboValePedagioEfrete", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.obterReciboValePedagioEfrete();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void cancelarValePedagioEfrete(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.cancelarValePedagioEfrete", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.cancelarValePedagioEfrete();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void consultarRoteiroTarget(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.consultarRoteiroTarget", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.consultarRoteiroTarget();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void cadastrarRoteiroTarget(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.cadastrarRoteiroTarget", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.cadastrarRoteiroTarget();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void consultarPedagioTarget(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.consultarPedagioTarget", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.consultarPedagioTarget();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void comprarPedagioCartaoTarget(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.comprarPedagioCartaoTarget", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.comprarPedagioCartaoTarget();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    /**
     * Kept apart from comprarPedagioCartaoTarget. No purchase data passes between them through
     * this bean, so confirming relies on what the service itself finds.
     */
    public void confirmarCompraPedagioTarget(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.confirmarCompraPedagioTarget", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.confirmarCompraPedagioTarget();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void baixarReciboPedagioTarget(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.baixarReciboPedagioTarget", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.baixarReciboPedagioTarget();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void cancelarCompraPedagioTarget(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.cancelarCompraPedagioTarget", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.cancelarCompraPedagioTarget();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void emitirContratoTarget(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.emitirContratoTarget", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.emitirContratoTarget();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void cancelarContratoTarget(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.cancelarContratoTarget", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.cancelarContratoTarget();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void cancelarViagemPagBem(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.cancelarViagemPagBem", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.cancelarViagemPagBem();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void emiteContratoPagBem(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.emiteContratoPagBem", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.emiteContratoPagBem();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void emitePedagioAvulsoPagBem(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.emitePedagioAvulsoPagBem", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.emitePedagioAvulsoPagBem();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    /**
     * Its monitor label, like its name, carries no suffix: it is exactly
     * "IntegracaoService.cancelarPedagioAvulso", unlike its neighbours here.
     */
    public void cancelarPedagioAvulso(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.cancelarPedagioAvulso", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.cancelarPedagioAvulso();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    public void buscaRoteiroPagBem(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.buscaRoteiroPagBem", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.buscaRoteiroPagBem();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    /**
     * Makes no call to buscaRoteiroPagBem first. Any check that a route already exists before one
     * is created is done by the service or by the client, not by this wrapper.
     */
    public void criarRoteiroPagBem(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.criarRoteiroPagBem", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.criarRoteiroPagBem();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

    /**
     * To add an operation, copy this shape. Only the label and the called service method change,
     * and both must use the same operation name.
     */
    public void calcularPedagioPagBem(ServiceContext ctx) throws Exception {
        try {
            this.monitor.measureJava("IntegracaoService.calcularPedagioPagBem", () -> {
                IntegracaoService controller = new IntegracaoService();
                controller.calcularPedagioPagBem();
            });
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        }
    }

}

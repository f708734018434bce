/*
 * Exposes the FechamentoViagemTMSService operations as session bean methods. Each public service
 * method builds a fresh FechamentoViagemTMSService and calls its same-named no-argument method
 * inside monitor.measureJava, using the label "FechamentoViagemTMSService.<method>". Any Exception
 * is sent to throwExceptionRollingBack. That helper pairs the exception with the SessionContext
 * saved by setSessionContext and hands both to JapeContext, so the context must be set before a
 * service call can fail. The class is package-private; its public subclass is
 * FechamentoViagemTMSSPSession.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.devcenter.dao.JapeContext;
import br.com.meldaria.devcenter.gson.GsonBuilderInstance;
import br.com.meldaria.devcenter.performance.PerformanceMonitor;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import kotlin.Unit;

import shadow.com.google.gson.Gson;

@SuppressWarnings("serial") 


class FechamentoViagemTMSSPBean implements SessionBean {
    
    private Gson gson = GsonBuilderInstance.getGson();
    private Unit unitKt = Unit.INSTANCE;
    /**
     * Shared PerformanceMonitor singleton; every service method below times its controller call
     * through it.
     */
    private PerformanceMonitor monitor = PerformanceMonitor.INSTANCE;

    
	/**
	 * Assigned only in setSessionContext and read only by throwExceptionRollingBack in this class;
	 * it is null until the container sets it.
	 */
	protected SessionContext context;
	protected ServiceContext sCtx;
	public FechamentoViagemTMSSPBean() {
		super();
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	/**
	 * Delegates to SPBeanUtils.setupContext; none of the service methods below call it themselves.
	 */
	public void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Every service method routes its caught exceptions here, so the context stored by
	 * setSessionContext is what JapeContext receives alongside the failure; if no context was set,
	 * JapeContext gets null.
	 */
	public void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		JapeContext.throwExceptionRollingBack(e, context);
	}

	/**
	 * Container callback; this is the only place the context used for rollback is stored.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
	

	
	/**
	 * A new controller is created per call, so no controller state carries over between requests.
	 * The label repeats the service method name, so each timing can be matched to the operation
	 * that produced it.
	 */
	public void getFinanceirosChequeFechamento(ServiceContext ctx) throws Exception {
        try {
            monitor.measureJava("FechamentoViagemTMSService.getFinanceirosChequeFechamento", () -> {
                FechamentoViagemTMSService controller = new FechamentoViagemTMSService();
                controller.getFinanceirosChequeFechamento();
            });
        } catch (Exception e) {
           // Only Exception is caught; an Error from the controller or the monitor passes through
           // without reaching throwExceptionRollingBack.
           this.throwExceptionRollingBack(e);
        }	}

	
	/**
	 * Same wrapper as getFinanceirosChequeFechamento, but it calls imprimirChequesFechamento with
	 * a matching label.
	 */
	public void imprimirChequesFechamento(ServiceContext ctx) throws Exception {
        try {
            monitor.measureJava("FechamentoViagemTMSService.imprimirChequesFechamento", () -> {
                FechamentoViagemTMSService controller = new FechamentoViagemTMSService();
                controller.imprimirChequesFechamento();
            });
        } catch (Exception e) {
           this.throwExceptionRollingBack(e);
        }	}

	
	/**
	 * Same pattern again: new controller, timed call, and failures go to
	 * throwExceptionRollingBack.
	 */
	public void reimprimirCheque(ServiceContext ctx) throws Exception {
        try {
            monitor.measureJava("FechamentoViagemTMSService.reimprimirCheque", () -> {
                FechamentoViagemTMSService controller = new FechamentoViagemTMSService();
                controller.reimprimirCheque();
            });
        } catch (Exception e) {
           this.throwExceptionRollingBack(e);
        }	}

	
	public void cancelarCheque(ServiceContext ctx) throws Exception {
        try {
            monitor.measureJava("FechamentoViagemTMSService.cancelarCheque", () -> {
                FechamentoViagemTMSService controller = new FechamentoViagemTMSService();
                controller.cancelarCheque();
            });
        } catch (Exception e) {
           this.throwExceptionRollingBack(e);
        }	}

	
	/**
	 * The pagarSaldoCIOT* methods for Pamcard, Efrete, Repom, Pagbem and Target differ only in the
	 * controller method they call and the label they record.
	 */
	public void pagarSaldoCIOTPamcard(ServiceContext ctx) throws Exception {
        try {
            monitor.measureJava("FechamentoViagemTMSService.pagarSaldoCIOTPamcard", () -> {
                FechamentoViagemTMSService controller = new FechamentoViagemTMSService();
                controller.pagarSaldoCIOTPamcard();
            });
        } catch (Exception e) {
           this.throwExceptionRollingBack(e);
        }	}

	
	public void efetivarSaldoPamcard(ServiceContext ctx) throws Exception {
        try {
            monitor.measureJava("FechamentoViagemTMSService.efetivarSaldoPamcard", () -> {
                FechamentoViagemTMSService controller = new FechamentoViagemTMSService();
                controller.efetivarSaldoPamcard();
            });
        } catch (Exception e) {
           this.throwExceptionRollingBack(e);
        }	}

	
	public void encerrarContratoFretePamcard(ServiceContext ctx) throws Exception {
        try {
            monitor.measureJava("FechamentoViagemTMSService.encerrarContratoFretePamcard", () -> {
                FechamentoViagemTMSService controller = new FechamentoViagemTMSService();
                controller.encerrarContratoFretePamcard();
            });
        } catch (Exception e) {
           this.throwExceptionRollingBack(e);
        }	}

	
	/**
	 * Mirrors pagarSaldoCIOTPamcard and changes only the controller method and label.
	 */
	public void pagarSaldoCIOTEfrete(ServiceContext ctx) throws Exception {
        try {
            monitor.measureJava("FechamentoViagemTMSService.pagarSaldoCIOTEfrete", () -> {
                FechamentoViagemTMSService controller = new FechamentoViagemTMSService();
                controller.pagarSaldoCIOTEfrete();
            });
        } catch (Exception e) {
           this.throwExceptionRollingBack(e);
        }	}

	
	public void pagarSaldoCIOTRepom(ServiceContext ctx) throws Exception {
        try {
            monitor.measureJava("FechamentoViagemTMSService.pagarSaldoCIOTRepom", () -> {
                FechamentoViagemTMSService controller = new FechamentoViagemTMSService();
                controller.pagarSaldoCIOTRepom();
            });
        } catch (Exception e) {
           this.throwExceptionRollingBack(e);
        }	}

	
	public void pagarSaldoCIOTPagbem(ServiceContext ctx) throws Exception {
        try {
            monitor.measureJava("FechamentoViagemTMSService.pagarSaldoCIOTPagbem", () -> {
                FechamentoViagemTMSService controller = new FechamentoViagemTMSService();
                controller.pagarSaldoCIOTPagbem();
            });
        } catch (Exception e) {
           this.throwExceptionRollingBack(e);
        }	}

	
	/**
	 * Last wrapper; a new operation is added by repeating this pattern with its own matching
	 * label.
	 */
	public void pagarSaldoCIOTTarget(ServiceContext ctx) throws Exception {
        try {
            monitor.measureJava("FechamentoViagemTMSService.pagarSaldoCIOTTarget", () -> {
                FechamentoViagemTMSService controller = new FechamentoViagemTMSService();
                controller.pagarSaldoCIOTTarget();
            });
        } catch (Exception e) {
           this.throwExceptionRollingBack(e);
        }	}

    
    		
}

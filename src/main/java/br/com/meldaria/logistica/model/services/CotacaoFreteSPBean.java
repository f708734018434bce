/*
 * Session bean behind CotacaoFreteSP. Each business method builds a fresh CotacaoFreteService and
 * runs the matching call inside PerformanceMonitor.measureJava under a
 * "CotacaoFreteService.<method>" label. The service reads its input from
 * ServiceContext.getCurrent(), not from the serviceContext argument. Any exception is passed with
 * the stored SessionContext to JapeContext.throwExceptionRollingBack, so setSessionContext must
 * have run before a business method fails.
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

class CotacaoFreteSPBean
    implements SessionBean
{

	/**
	 * Set by the container through setSessionContext and used only when rolling back on an
	 * exception.
	 */
	protected SessionContext context = null;
	private Gson gson = GsonBuilderInstance.getGson();
	private kotlin.Unit unitKt = Unit.INSTANCE;
	private PerformanceMonitor monitor = PerformanceMonitor.INSTANCE;
    protected ServiceContext sCtx;

    public CotacaoFreteSPBean()
    {
    }

    public void ejbActivate()
        throws EJBException, RemoteException
    {
    }

    public void ejbPassivate()
        throws EJBException, RemoteException
    {
    }

    public void setupContext(ServiceContext ctx)
        throws Exception
    {
        SPBeanUtils.setupContext(ctx);
    }

    public void ejbRemove()
        throws EJBException, RemoteException
    {
    }

	/**
	 * Delegates to JapeContext with the bean's SessionContext, which is null if setSessionContext
	 * was never called.
	 */
	public void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		JapeContext.throwExceptionRollingBack(e, context);
	}

	public void setSessionContext(javax.ejb.SessionContext c) throws EJBException, RemoteException {
		context = c;
	}

	/**
	 * Runs the stored-procedure freight calculation under timing; the serviceContext parameter is
	 * not passed on to the service.
	 */
	public void calcularValorFrete(ServiceContext serviceContext) throws Exception {
		try {
			monitor.measureJava("CotacaoFreteService.calcularValorFrete", () -> {
				CotacaoFreteService controller = new CotacaoFreteService();		
				controller.calcularValorFrete();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Queues one e-mail per address in the request, under the "CotacaoFreteService.enviarEmail"
	 * timing label.
	 */
	public void enviarEmail(ServiceContext serviceContext) throws Exception {
		try {
			monitor.measureJava("CotacaoFreteService.enviarEmail", () -> {
				CotacaoFreteService controller = new CotacaoFreteService();		
				controller.enviarEmail();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Creates a transport order from the configured model order; a failure inside the lambda
	 * reaches the catch and triggers the rollback path.
	 */
	public void gerarPedido(ServiceContext serviceContext) throws Exception {
		try {
			monitor.measureJava("CotacaoFreteService.gerarPedido", () -> {
				CotacaoFreteService controller = new CotacaoFreteService();		
				controller.gerarPedido();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}
}

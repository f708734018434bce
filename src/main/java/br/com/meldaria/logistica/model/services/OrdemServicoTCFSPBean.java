/*
 * Session bean behind OrdemServicoTCFSP. Each operation builds a fresh OrdemServicoTCFService and
 * calls the method of the same name inside a PerformanceMonitor measurement tagged with that name.
 * Any Exception that reaches the catch is handed to JapeContext together with the SessionContext
 * stored by setSessionContext, so the transaction rolls back. The ServiceContext argument is not
 * passed on to the service.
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

class OrdemServicoTCFSPBean implements SessionBean {
	/**
	 * Set only by setSessionContext. Under the EJB lifecycle the container calls setSessionContext
	 * before any business method, so it is available when throwExceptionRollingBack needs it.
	 */
	protected SessionContext context;
	private Gson gson = GsonBuilderInstance.getGson();
	private Unit unitKt = Unit.INSTANCE;
	private PerformanceMonitor monitor = PerformanceMonitor.INSTANCE;
	protected ServiceContext sCtx;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Relies on context being set already, since the rollback goes through the container's session
	 * context.
	 */
	public void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		JapeContext.throwExceptionRollingBack(e, context);
    }

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		context = ctx;
	}

	/**
	 * The measurement label is the service class name plus the method name, so each operation is
	 * timed separately.
	 */
	public void reabrirOS(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemServicoTCFService.reabrirOS", () -> {
			// A new controller is created per call, so this bean keeps no service state between
			// requests.
			OrdemServicoTCFService controller = new OrdemServicoTCFService();
			controller.reabrirOS();
			});
		} catch (Exception e) {
			// Turns the failure into an MGEModelException with rollback instead of letting the raw
			// exception escape.
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Same pattern as reabrirOS, delegating to finalizarOS.
	 */
	public void finalizarOS(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemServicoTCFService.finalizarOS", () -> {
			OrdemServicoTCFService controller = new OrdemServicoTCFService();
			controller.finalizarOS();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Same pattern, delegating to finalizarServico.
	 */
	public void finalizarServico(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemServicoTCFService.finalizarServico", () -> {
			OrdemServicoTCFService controller = new OrdemServicoTCFService();
			controller.finalizarServico();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Same pattern, delegating to gerarRequisicao.
	 */
	public void gerarRequisicao(ServiceContext sctx) throws Exception {
		try {
			monitor.measureJava("OrdemServicoTCFService.gerarRequisicao", () -> {
			OrdemServicoTCFService controller = new OrdemServicoTCFService();
			controller.gerarRequisicao();
			});
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		}
	}
}

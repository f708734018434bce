/*
 * Session bean behind CallCenterSP: each action creates a new CallCenterService, calls the
 * same-named no-argument method inside a PerformanceMonitor block labelled CallCenterService plus
 * the action name, and routes any exception to throwExceptionRollingBack. That helper hands the
 * exception, together with the SessionContext stored by setSessionContext, to JapeContext, so the
 * container must set the context before any action runs.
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

/**
 * Acoes na tela de Call Center
 * 
 */

class CallCenterSPBean implements SessionBean {
    private Gson gson;
    private PerformanceMonitor monitor;
    protected SessionContext context;

    @Override public void setSessionContext(SessionContext pSessionContext) throws EJBException, RemoteException
    {
        this.context = pSessionContext;
    }

    protected ServiceContext sCtx;
    private Unit unitKt;
    public CallCenterSPBean() {
        this.gson = GsonBuilderInstance.getGson();
        this.unitKt = Unit.INSTANCE;
        this.monitor = PerformanceMonitor.INSTANCE;
    }

    public void ejbRemove() throws EJBException, RemoteException {

    }

    /**
     * Delegates to SPBeanUtils; none of the action methods below call it themselves.
     */
    public void setupContext(ServiceContext ctx) throws Exception {
        SPBeanUtils.setupContext(ctx);
    }

    public void throwExceptionRollingBack(Throwable e) throws MGEModelException {
        JapeContext.throwExceptionRollingBack(e, context);
    }

    public void ejbActivate() throws EJBException, RemoteException {

    }

    public void ejbPassivate() throws EJBException, RemoteException {

    }

    public void incluirCte(ServiceContext ctx) throws Exception {
        try {
            // The ServiceContext argument is not passed on: CallCenterService is built with no
            // arguments, and a fresh instance per call means nothing carries over between actions.
            monitor.measureJava("CallCenterService.incluirCte", () -> {
                CallCenterService controller = new CallCenterService();
                controller.incluirCte();
            });
        } catch (Exception e) {
            // The try wraps both the monitor and the service call, so a failure from either
            // reaches throwExceptionRollingBack; the other three actions follow the same pattern.
            throwExceptionRollingBack(e);
        }
    }

    public void gerarAdiantamento(ServiceContext ctx) throws Exception {
        try {
            monitor.measureJava("CallCenterService.gerarAdiantamento", () -> {
                CallCenterService controller = new CallCenterService();
                controller.gerarAdiantamento();
            });
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        }
    }

    public void gerarDescontoCliente(ServiceContext ctx) throws Exception {
        try {
            monitor.measureJava("CallCenterService.gerarDescontoCliente", () -> {
                CallCenterService controller = new CallCenterService();
                controller.gerarDescontoCliente();
            });
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        }
    }

    public void gerarFinanceiro(ServiceContext ctx) throws Exception {
        try {
            monitor.measureJava("CallCenterService.gerarFinanceiro", () -> {
                CallCenterService controller = new CallCenterService();
                controller.gerarFinanceiro();
            });
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        }
    }
}

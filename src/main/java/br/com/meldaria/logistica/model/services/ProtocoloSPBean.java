/*
 * Session-bean implementation behind ProtocoloSP. Each service method builds a fresh
 * ProtocoloService and runs its matching operation under a PerformanceMonitor label.
 * ProtocoloService reads the request itself through ServiceContext.getCurrent(), not from the
 * method argument. Any exception raised inside is passed, together with the SessionContext stored
 * by setSessionContext, to JapeContext.throwExceptionRollingBack, so setSessionContext must have
 * run before a failure occurs.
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

class ProtocoloSPBean implements SessionBean {

    protected SessionContext context;

    private Gson gson = GsonBuilderInstance.getGson();

    private Unit unitKt = Unit.INSTANCE;

    private PerformanceMonitor monitor = PerformanceMonitor.INSTANCE;

    protected ServiceContext sCtx;

    @Override
    public void ejbActivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void setupContext(ServiceContext ctx) throws Exception {
        SPBeanUtils.setupContext(ctx);
    }
    
    @Override
    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Uses the context field, so it only carries the container's session context once
     * setSessionContext has been called.
     */
    public void throwExceptionRollingBack(Throwable e) throws MGEModelException {
        JapeContext.throwExceptionRollingBack(e, this.context);
    }

    @Override
    public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
        this.context = sessionContext;
    }

    public void incluirCanhoto(ServiceContext serviceContext) throws Exception {
        try {
            // The label names the ProtocoloService operation being timed.
            monitor.measureJava("ProtocoloService.incluirCanhoto", () -> {
                ProtocoloService controller = new ProtocoloService();
                controller.incluirCanhoto();
            });
        } catch (Exception e) {
            // Failures go through the rollback helper instead of propagating unchanged.
            throwExceptionRollingBack(e);
        }
    }

    public void incluirNotaExpedicao(ServiceContext serviceContext) throws Exception {
        try {
            monitor.measureJava("ProtocoloService.incluirNotaExpedicao", () -> {
                ProtocoloService controller = new ProtocoloService();
                controller.incluirNotaExpedicao();
            });
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        }
    }

}

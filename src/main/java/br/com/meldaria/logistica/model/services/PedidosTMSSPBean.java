/*
 * Bean body behind PedidosTMSSP. Each business method creates a new PedidosTMSService and runs the
 * matching method inside a PerformanceMonitor measurement named after that method. Any exception
 * is handed to JapeContext together with the SessionContext stored by setSessionContext. The
 * ServiceContext argument is not passed on, because the service reads ServiceContext.getCurrent()
 * itself. setSessionContext therefore has to run before a business call so that the failure path
 * has a context.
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

class PedidosTMSSPBean
        implements SessionBean {
    /**
     * Set by setSessionContext and used only by throwExceptionRollingBack when a service call
     * fails.
     */
    protected SessionContext context;
    private Gson gson = GsonBuilderInstance.getGson();
    private Unit unitKt = Unit.INSTANCE;
    private PerformanceMonitor monitor = PerformanceMonitor.INSTANCE;

    protected ServiceContext sCtx;

    public void ejbActivate()
            throws EJBException, RemoteException {
    }

    public void ejbPassivate()
            throws EJBException, RemoteException {
    }

    public void setupContext(ServiceContext svcCtx)
            throws Exception {
        SPBeanUtils.setupContext(svcCtx);
    }

    public void ejbRemove()
            throws EJBException, RemoteException {
    }

    public void throwExceptionRollingBack(Throwable t)
            throws MGEModelException {
        JapeContext.throwExceptionRollingBack(t, this.context);
    }

    public void setSessionContext(SessionContext ssCtx)
            throws EJBException, RemoteException {
        this.context = ssCtx;
    }

    public void getInfoParceiro(ServiceContext sCtx)
            throws Exception {

        try {
            // A fresh service object per call means no state is carried between requests. The
            // label groups timings per operation.
            monitor.measureJava("PedidosTMSService.getInfoParceiro", () -> {
                PedidosTMSService controller = new PedidosTMSService();
                controller.getInfoParceiro();
            });
        } catch (Exception e) {
            // Failures from the service, whether raised directly or through the monitor, end up in
            // JapeContext.throwExceptionRollingBack with the stored session context.
            throwExceptionRollingBack(e);
        }
    }

    public void getSaldoPedido(ServiceContext sCtx)
            throws Exception {

        try {
            // Same pattern as getInfoParceiro, with its own measurement label.
            monitor.measureJava("PedidosTMSService.getSaldoPedido", () -> {
                PedidosTMSService controller = new PedidosTMSService();
                controller.getSaldoPedido();
            });
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        }
    }
}

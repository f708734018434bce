/*
 * Bean body behind ProcedaSP. gerarArquivo creates a new ProcedaService and runs its gerarArquivo
 * inside a PerformanceMonitor measurement. Any exception is passed to JapeContext along with the
 * SessionContext saved by setSessionContext. The ServiceContext argument is not forwarded, because
 * the service reads the current context itself.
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

class ProcedaSPBean
        implements SessionBean {
    /**
     * Set by setSessionContext and read only when a failure is passed to JapeContext.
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

    public void setSessionContext(SessionContext sCtx)
            throws EJBException, RemoteException {
        this.context = sCtx;
    }

    public void gerarArquivo(ServiceContext sCtx)
            throws Exception {

        try {
            // A new service object per call keeps no state between requests. The label identifies
            // this operation in the monitor.
            monitor.measureJava("ProcedaService.gerarArquivo", () -> {
                ProcedaService controller = new ProcedaService();
                controller.gerarArquivo();
            });
        } catch (Exception e) {
            // Every failure from the service, including the validation exceptions it throws, goes
            // through JapeContext.throwExceptionRollingBack with the stored context.
            throwExceptionRollingBack(e);
        }
    }
}

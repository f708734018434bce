/*
 * Session bean whose onSchedule runs one AgendadorProcedaJob pass timed by PerformanceMonitor
 * under the label AgendadorProcedaJob.onTime, while getScheduleConfig supplies the schedule
 * string; the other methods store the SessionContext, delegate to SPBeanUtils or JapeContext, or
 * are empty lifecycle hooks.
 */
package br.com.meldaria.logistica.model.services;

import br.com.meldaria.devcenter.dao.JapeContext;
import br.com.meldaria.devcenter.performance.PerformanceMonitor;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import kotlin.Unit;

class AgendadorProcedaJobBean implements SessionBean {

    private Unit unitKt;
    private PerformanceMonitor monitor;
    protected SessionContext context;

    public void setupContext(final ServiceContext ctx) throws Exception {
        SPBeanUtils.setupContext(ctx);
    }

    /**
     * Passes the exception with the context saved by setSessionContext, so that setter must have
     * run first.
     */
    public void throwExceptionRollingBack(final Throwable e) throws MGEModelException {
        JapeContext.throwExceptionRollingBack(e, context);
    }
    
    @Override
	public void setSessionContext(final SessionContext context) throws EJBException, RemoteException {
        this.context = context;
	}
    
    public AgendadorProcedaJobBean() {
        this.monitor = PerformanceMonitor.INSTANCE;
        this.unitKt = Unit.INSTANCE;
	}
    
	public void ejbActivate() throws EJBException, RemoteException {}
	public void ejbPassivate() throws EJBException, RemoteException {}
	public void ejbRemove() throws EJBException, RemoteException {}
	
	//##############################################
	// codigo especifico para o Scheduled Job 
	//##############################################
	
	public void onSchedule() throws Exception {
        // A new AgendadorProcedaJob per call; its onTime catches and prints per-scheduler errors
        // itself, so those show up in the log rather than as an exception from onSchedule.
        monitor.measureJava("AgendadorProcedaJob.onTime", () -> {
            new AgendadorProcedaJob().onTime();
        });
	}

	public String getScheduleConfig() {
		// Returned unchanged: a five-field expression with every field a wildcard.
		return "* * * * *";
	}
	
	
}

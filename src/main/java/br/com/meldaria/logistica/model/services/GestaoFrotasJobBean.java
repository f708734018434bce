/*
 * Runs GestaoFrotasJob from a scheduler trigger. onSchedule times a fresh job's onTime under the
 * label "GestaoFrotasJob.onTime", and getScheduleConfig supplies the schedule string.
 * setSessionContext keeps the context that throwExceptionRollingBack hands to JapeContext.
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

@SuppressWarnings("serial") 
class GestaoFrotasJobBean implements SessionBean {
    private Unit unitKt = Unit.INSTANCE;
    private PerformanceMonitor monitor = PerformanceMonitor.INSTANCE;

    
	protected SessionContext context;
	public GestaoFrotasJobBean() {
		super();
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		JapeContext.throwExceptionRollingBack(e, context);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
	

	
	/**
	 * A new job object is used per trigger. There is no try/catch here, so whatever measureJava
	 * lets through reaches the caller unchanged.
	 */
	public void onSchedule() throws Exception {
        monitor.measureJava("GestaoFrotasJob.onTime", () -> 
            new GestaoFrotasJob().onTime()
        );
    }
 	
	/**
	 * All five fields are wildcards, so none of them narrows when the schedule matches.
	 */
	public String getScheduleConfig()
	{
		return "* * * * *";
	}

    
    		
}

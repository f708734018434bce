/*
 * Runs InicializacaoSopLogisticaJob from a scheduler trigger. onSchedule creates the job and times
 * its onTime through monitor.measureJava, labeled "InicializacaoSopLogisticaJob.onTime".
 * getScheduleConfig returns the schedule string. The saved session context is used only when
 * throwExceptionRollingBack is called.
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
class InicializacaoSopLogisticaJobBean implements SessionBean {
    private Unit unitKt = Unit.INSTANCE;
    private PerformanceMonitor monitor = PerformanceMonitor.INSTANCE;

    
	protected SessionContext context;
	public InicializacaoSopLogisticaJobBean() {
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
	 * Each trigger uses a fresh job instance. No exception is caught here, so failures surface to
	 * whatever invoked onSchedule.
	 */
	public void onSchedule() throws Exception {
        monitor.measureJava("InicializacaoSopLogisticaJob.onTime", () -> 
            new InicializacaoSopLogisticaJob().onTime()
        );
    }
 	
	/**
	 * All five fields are wildcards, the same string the other job beans return.
	 */
	public String getScheduleConfig()
	{
		return "* * * * *";
	}

    
    		
}

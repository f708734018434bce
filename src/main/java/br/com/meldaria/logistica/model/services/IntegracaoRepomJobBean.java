/*
 * Runs IntegracaoRepomJob from a scheduler trigger. onSchedule times a fresh job's onTime under
 * the label "IntegracaoRepomJob.onTime", and getScheduleConfig returns the schedule string. The
 * session context is kept only for throwExceptionRollingBack.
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
class IntegracaoRepomJobBean implements SessionBean {
    private Unit unitKt = Unit.INSTANCE;
    private PerformanceMonitor monitor = PerformanceMonitor.INSTANCE;

    
	protected SessionContext context;
	public IntegracaoRepomJobBean() {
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
	 * A new job per trigger. onTime checks its own stored date and catches every Throwable itself,
	 * so frequent triggers mostly return without work.
	 */
	public void onSchedule() throws Exception {
        monitor.measureJava("IntegracaoRepomJob.onTime", () -> 
            new IntegracaoRepomJob().onTime()
        );
    }
 	
	/**
	 * All five fields are wildcards. The once-per-stored-date gate lives in IntegracaoRepomJob,
	 * not in this string.
	 */
	public String getScheduleConfig()
	{
		return "* * * * *";
	}

    
    		
}

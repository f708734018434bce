/*
 * EJB session bean that runs ControlePortariaTCFService.efetuarSaida inside
 * PerformanceMonitor.measureJava and routes any Exception through throwExceptionRollingBack with
 * the container's SessionContext. The ServiceContext argument it receives is not passed on to the
 * service.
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

class ControlePortariaTCFSPBean
  implements SessionBean
{
  /**
   * The container supplies this in setSessionContext, and it is handed to JapeContext when
   * efetuarSaida fails.
   */
  protected SessionContext context;
  private Gson gson = GsonBuilderInstance.getGson();
  
  private Unit unitKt = Unit.INSTANCE;
  private PerformanceMonitor monitor = PerformanceMonitor.INSTANCE;
  
  public void ejbActivate() throws EJBException, RemoteException {}
  
  public void ejbPassivate() throws EJBException, RemoteException {}
  
  public void setupContext(ServiceContext ctx) throws Exception {
    SPBeanUtils.setupContext(ctx);
  }
  
  public void ejbRemove() throws EJBException, RemoteException {}
  
  public void throwExceptionRollingBack(Throwable e) throws MGEModelException {
    JapeContext.throwExceptionRollingBack(e, this.context);
  }
  
  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    this.context = ctx;
  }
  
  protected ServiceContext sCtx;
  
  /**
   * A new service is created for each call, so no state carries over between requests. Only
   * Exception is caught, so an Error escapes without the rollback handling.
   */
  public void efetuarSaida(ServiceContext ctx) throws Exception { try {
      this.monitor.measureJava("ControlePortariaTCFService.efetuarSaida", () -> {
          ControlePortariaTCFService controller = new ControlePortariaTCFService();
          controller.efetuarSaida();
        });
    } catch (Exception e) {
      throwExceptionRollingBack(e);
    } 
    }
}

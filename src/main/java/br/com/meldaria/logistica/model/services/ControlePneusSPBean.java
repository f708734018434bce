/*
 * EJB session bean that implements each ControlePneusSP operation the same way: it creates a fresh
 * ControlePneusService and calls that service's same-named, parameterless method inside
 * PerformanceMonitor.measureJava. The monitor label is "ControlePneusService." followed by the
 * method name, so each measurement can be matched to its service method. Any Exception from the
 * service or the monitor is routed through throwExceptionRollingBack with the container's
 * SessionContext. The ServiceContext argument each operation receives is not passed on to the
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

class ControlePneusSPBean
  implements SessionBean
{
  /**
   * The container supplies this in setSessionContext, and it is passed to JapeContext on every
   * failure path below.
   */
  protected SessionContext context;
  private Gson gson = GsonBuilderInstance.getGson();
  
  private Unit unitKt = Unit.INSTANCE;
  /**
   * Shared singleton instance; each operation below is timed through it.
   */
  private PerformanceMonitor monitor = PerformanceMonitor.INSTANCE;
  
  public void ejbActivate() throws EJBException, RemoteException {}
  
  public void ejbPassivate() throws EJBException, RemoteException {}
  
  /**
   * Hands context setup entirely to SPBeanUtils.setupContext.
   */
  public void setupContext(ServiceContext ctx) throws Exception {
    SPBeanUtils.setupContext(ctx);
  }
  
  public void ejbRemove() throws EJBException, RemoteException {}
  
  /**
   * The single exit for failures: every operation's catch block calls this, so changing the
   * rollback behaviour here changes it for all eleven operations.
   */
  public void throwExceptionRollingBack(Throwable e) throws MGEModelException {
    JapeContext.throwExceptionRollingBack(e, this.context);
  }
  
  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    this.context = ctx;
  }
  
  protected ServiceContext sCtx;
  
  /**
   * This is the pattern for the ten methods that follow. A new service is created per call, so no
   * state is kept between requests, and because only Exception is caught, an Error bypasses the
   * rollback path.
   */
  public void getInfoEstoque(ServiceContext ctx) throws Exception { try {
      // The label is fixed text, so renaming the service method without updating it leaves the
      // measurements under the old name.
      this.monitor.measureJava("ControlePneusService.getInfoEstoque", () -> {
          ControlePneusService controller = new ControlePneusService();
          controller.getInfoEstoque();
        });
    } catch (Exception e) {
      throwExceptionRollingBack(e);
    } 
    }
  public void getInfoVeiculo(ServiceContext ctx) throws Exception { try {
      this.monitor.measureJava("ControlePneusService.getInfoVeiculo", () -> {
          ControlePneusService controller = new ControlePneusService();
          controller.getInfoVeiculo();
        });
    } catch (Exception e) {
      throwExceptionRollingBack(e);
    } 
    }
  public void mudarPosicao(ServiceContext ctx) throws Exception { try {
      this.monitor.measureJava("ControlePneusService.mudarPosicao", () -> {
          ControlePneusService controller = new ControlePneusService();
          controller.mudarPosicao();
        });
    } catch (Exception e) {
      throwExceptionRollingBack(e);
    } 
    }
  public void colocarNoEstoque(ServiceContext ctx) throws Exception { try {
      this.monitor.measureJava("ControlePneusService.colocarNoEstoque", () -> {
          ControlePneusService controller = new ControlePneusService();
          controller.colocarNoEstoque();
        });
    } catch (Exception e) {
      throwExceptionRollingBack(e);
    } 
    }
  public void colocarNoRecape(ServiceContext ctx) throws Exception { try {
      this.monitor.measureJava("ControlePneusService.colocarNoRecape", () -> {
          ControlePneusService controller = new ControlePneusService();
          controller.colocarNoRecape();
        });
    } catch (Exception e) {
      throwExceptionRollingBack(e);
    } 
    }
  public void registrarEvento(ServiceContext ctx) throws Exception { try {
      this.monitor.measureJava("ControlePneusService.registrarEvento", () -> {
          ControlePneusService controller = new ControlePneusService();
          controller.registrarEvento();
        });
    } catch (Exception e) {
      throwExceptionRollingBack(e);
    } 
    }
  public void colocarNaSucataDescarte(ServiceContext ctx) throws Exception { try {
      this.monitor.measureJava("ControlePneusService.colocarNaSucataDescarte", () -> {
          ControlePneusService controller = new ControlePneusService();
          controller.colocarNaSucataDescarte();
        });
    } catch (Exception e) {
      throwExceptionRollingBack(e);
    } 
    }
  public void gerarNumerosFogo(ServiceContext ctx) throws Exception { try {
      this.monitor.measureJava("ControlePneusService.gerarNumerosFogo", () -> {
          ControlePneusService controller = new ControlePneusService();
          controller.gerarNumerosFogo();
        });
    } catch (Exception e) {
      throwExceptionRollingBack(e);
    } 
    }
  public void getUltimoNumerosFogo(ServiceContext ctx) throws Exception { try {
      this.monitor.measureJava("ControlePneusService.getUltimoNumerosFogo", () -> {
          ControlePneusService controller = new ControlePneusService();
          controller.getUltimoNumerosFogo();
        });
    } catch (Exception e) {
      throwExceptionRollingBack(e);
    } 
    }
  public void marcaPneusConferido(ServiceContext ctx) throws Exception { try {
      this.monitor.measureJava("ControlePneusService.marcaPneusConferido", () -> {
          ControlePneusService controller = new ControlePneusService();
          controller.marcaPneusConferido();
        });
    } catch (Exception e) {
      throwExceptionRollingBack(e);
    } 
    }
  /**
   * Any operation added here needs its own monitor label and a matching declaration in
   * ControlePneusSP to be reachable remotely, as with the methods above.
   */
  public void baixarRelatorio(ServiceContext ctx) throws Exception { try {
      this.monitor.measureJava("ControlePneusService.baixarRelatorio", () -> {
          ControlePneusService controller = new ControlePneusService();
          controller.baixarRelatorio();
        });
    } catch (Exception e) {
      throwExceptionRollingBack(e);
    } 
    }
}

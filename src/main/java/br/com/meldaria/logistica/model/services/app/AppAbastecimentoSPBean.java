/*
 * Session-bean implementation behind AppAbastecimentoSP that works in JSON. Each method reads its
 * inputs from the request's JSON body with Gson, hands them to a new AppAbastecimentoService, and
 * runs under a PerformanceMonitor label. Only incluirAbastecimento writes a JSON response;
 * loginApp reports back only through success or an exception. Exceptions are routed with the
 * stored SessionContext to JapeContext.throwExceptionRollingBack, so setSessionContext must come
 * before any failure.
 */
package br.com.meldaria.logistica.model.services.app;

import br.com.meldaria.devcenter.dao.JapeContext;
import br.com.meldaria.devcenter.gson.GsonBuilderInstance;
import br.com.meldaria.devcenter.performance.PerformanceMonitor;
import br.com.meldaria.logistica.app.entities.Abastecimento;
import br.com.meldaria.logistica.app.entities.ResponseAbastecimento;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import kotlin.Unit;

import shadow.com.google.gson.Gson;

class AppAbastecimentoSPBean implements SessionBean {

    protected SessionContext context;

    /**
     * Shared Gson instance, used both to decode request fields and to encode the response.
     */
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

    public void throwExceptionRollingBack(Throwable e) throws MGEModelException {
        JapeContext.throwExceptionRollingBack(e, this.context);
    }

    @Override
    public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
        this.context = sessionContext;
    }

    public void incluirAbastecimento(ServiceContext ctx) throws Exception {

        try {

            monitor.measureJava("AppAbastecimentoService.incluirAbastecimento", () -> {

                // Expected body, e.g. {"abastecimentos":[{...},{...}],"deviceUuid":"abc"}: the
                // array becomes two Abastecimento objects and deviceUuid becomes the string "abc".
                JsonObject jsonReq = ctx.getJsonRequestBody();

                Abastecimento[] abastecimentos = gson.fromJson(jsonReq.get("abastecimentos"), Abastecimento[].class);
                String deviceUuid = gson.fromJson(jsonReq.get("deviceUuid"), String.class);

                AppAbastecimentoService controller = new AppAbastecimentoService();

                // The service receives the whole batch plus the device id in a single call.
                ResponseAbastecimento resposta = controller.incluirAbastecimento(abastecimentos, deviceUuid);

                JsonObject jsonResponse = new JsonObject();
                // The result is wrapped under "retorno", so the response body looks like
                // {"retorno": {...}}.
                jsonResponse.add("retorno", gson.toJsonTree(resposta));

                ctx.setJsonResponse(jsonResponse);
            });

        } catch (Exception e) {
            throwExceptionRollingBack(e);
        }

    }
    /**
     * The service is given deviceUuid first and userName second.
     */
    public void loginApp(ServiceContext ctx) throws Exception {
        try {
            monitor.measureJava("AppAbastecimentoService.loginApp", () -> {
                JsonObject jsonReq = ctx.getJsonRequestBody();
                String deviceUuid = gson.fromJson(jsonReq.get("deviceUuid"), String.class);
                String userName = gson.fromJson(jsonReq.get("userName"), String.class);
                AppAbastecimentoService controller = new AppAbastecimentoService();
                controller.loginApp(deviceUuid, userName);
            });
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        }
    }



}

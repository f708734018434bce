package br.com.meldaria.dwf.services;

import br.com.meldaria.mgefin.model.services.ImpressaoChequeSPBean;
import br.com.meldaria.mgefin.model.services.ImpressaoChequeSPHome;
import br.com.meldaria.ws.ServiceContext;

import javax.servlet.http.HttpSession;

/**
 * Stand-in for the host's ServiceUtils: the current call's HTTP session and the host's session beans (the
 * cheque printing ImpressaoChequeSP only).
 */
public class ServiceUtils {

    public static HttpSession getMGESession() {
        ServiceContext ctx = ServiceContext.getCurrent();
        if (ctx == null || ctx.getHttpRequest() == null) {
            throw new IllegalStateException("Não há requisição HTTP no contexto do serviço atual.");
        }
        return ctx.getHttpRequest().getSession();
    }

    public static Object getStatelessFacade(String jndiName, Class<?> homeClass) throws Exception {
        if (ImpressaoChequeSPHome.class.equals(homeClass)) {
            return new ImpressaoChequeSPBean();
        }
        throw new UnsupportedOperationException("ServiceUtils.getStatelessFacade(" + jndiName
                + "): os session beans do host ainda não estão no stand-in.");
    }
}

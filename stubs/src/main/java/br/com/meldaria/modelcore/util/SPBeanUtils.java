package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.ws.ServiceContext;

/**
 * Stand-in for the host's SPBeanUtils: before a service bean's method runs, makes the call's
 * context and user current and puts the user in the session properties the add-on reads.
 */
public class SPBeanUtils {

    public static void setupContext(ServiceContext ctx) {
        ctx.makeCurrent();
        AuthenticationInfo auth = ctx.getAutentication();
        if (auth != null) {
            auth.makeCurrent();
            JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
            JapeSessionContext.putProperty("authInfo", auth);
        }
    }
}

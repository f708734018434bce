/*
 * Loads the class whose name is stored in the given system parameter and calls its executar method
 * with the session handle and service context. A static executar is called without a receiver.
 * Otherwise a new instance is created first.
 */
package me.handz.utils;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Executa o módulo Java configurado num parâmetro: o parâmetro guarda o nome da classe, que
 * deve ter um método público executar(JapeSession.SessionHandle, ServiceContext).
 */
public class ModuloJavaUtils {

    public static void executarModuloJava(String paramName, JapeSession.SessionHandle hnd, ServiceContext ctx) throws Exception {
        String nomeClasse = (String) MGECoreParameter.getParameter(paramName);

        if (StringUtils.isEmpty(nomeClasse)) {
            throw new Exception("Parâmetro " + paramName + " não informado: nenhum módulo Java para executar.");
        }

        Class<?> classe = Class.forName(nomeClasse.trim());
        Method executar = classe.getMethod("executar", JapeSession.SessionHandle.class, ServiceContext.class);
        // Calling newInstance needs an accessible no-argument constructor on the named class.
        Object modulo = java.lang.reflect.Modifier.isStatic(executar.getModifiers()) ? null : classe.newInstance();

        try {
            executar.invoke(modulo, hnd, ctx);
        } catch (InvocationTargetException e) {
            // Unwrapping the reflection wrapper lets callers see the module's own exception. An
            // Error cause, or no cause at all, leaves the wrapper in place.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }
}

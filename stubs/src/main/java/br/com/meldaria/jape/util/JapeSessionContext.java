package br.com.meldaria.jape.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's JapeSessionContext: properties of the current thread's work (logged-in
 * user, dates, flags) that outlive its JapeSessions.
 */
public class JapeSessionContext {

    private static final ThreadLocal<Map<String, Object>> PROPRIEDADES = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
    };

    public static void putProperty(String nome, Object valor) {
        PROPRIEDADES.get().put(nome, valor);
    }

    public static Object getProperty(String nome, Object padrao) {
        Object v = PROPRIEDADES.get().get(nome);
        return v == null ? padrao : v;
    }

    public static Object getRequiredProperty(String nome) {
        Object v = PROPRIEDADES.get().get(nome);
        if (v == null) {
            throw new IllegalStateException("Propriedade de contexto obrigatória não informada: " + nome);
        }
        return v;
    }
}

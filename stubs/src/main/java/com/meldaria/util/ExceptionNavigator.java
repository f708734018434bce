package com.meldaria.util;

/** Stand-in for the host's ExceptionNavigator: finds the most specific message in a cause chain. */
public class ExceptionNavigator {

    /**
     * The message of the deepest exception in the cause chain whose message is not blank; the
     * exception's class name when none has a message.
     */
    public static String getLastNotEmptyMessage(Throwable erro) {
        if (erro == null) {
            return null;
        }
        String mensagem = null;
        Throwable atual = erro;
        int limite = 100;
        while (atual != null && limite-- > 0) {
            String m = atual.getMessage();
            if (m != null && m.trim().length() > 0) {
                mensagem = m;
            }
            if (atual.getCause() == atual) {
                break;
            }
            atual = atual.getCause();
        }
        return mensagem != null ? mensagem : erro.getClass().getName();
    }
}

package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;

/**
 * Stand-in for the host's financial-module parameters: reads the parameter from the host's
 * parameter table TSIPAR (TEXTO of the row whose CHAVE is the parameter name).
 */
public class MGEFinParameter {

    /**
     * The parameter's value: Boolean for "S"/"N", BigDecimal for a number, otherwise the text.
     * A parameter without a TSIPAR row is an error.
     */
    public static Object getParameter(String chave) throws Exception {
        String texto = NativeSql.getString("TEXTO", "TSIPAR", "CHAVE = ?", new Object[] { chave });
        if (texto == null) {
            throw new Exception(String.format("Parâmetro '%s' não cadastrado (TSIPAR).", chave));
        }
        texto = texto.trim();
        if ("S".equals(texto) || "N".equals(texto)) {
            return Boolean.valueOf("S".equals(texto));
        }
        try {
            return new BigDecimal(texto);
        } catch (NumberFormatException e) {
            return texto;
        }
    }
}

package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.sql.NativeSql;

/**
 * Stand-in for the host's MGECoreParameter: the system parameters of table TSIPAR (the row of
 * CODUSU 0), read from the column that TIPO names: T TEXTO, I INTEIRO, L LOGICO, D DATA; and the
 * parameters of a module's configuration file (table TSIPARMOD: module, key, value as written).
 */
public class MGECoreParameter {

    /** O valor do parâmetro (String, BigDecimal, Boolean ou Timestamp), ou null quando ele não existe ou está vazio. */
    public static Object getParameter(String chave) throws Exception {
        Object[] params = new Object[] { chave };
        String tipo = NativeSql.getString("TIPO", "TSIPAR", "CHAVE = ? AND CODUSU = 0", params);
        if (tipo == null) {
            return null;
        }
        switch (tipo.trim()) {
            case "T":
                return NativeSql.getString("TEXTO", "TSIPAR", "CHAVE = ? AND CODUSU = 0", params);
            case "I":
                return NativeSql.getBigDecimal("INTEIRO", "TSIPAR", "CHAVE = ? AND CODUSU = 0", params);
            case "L":
                String logico = NativeSql.getString("LOGICO", "TSIPAR", "CHAVE = ? AND CODUSU = 0", params);
                return logico == null ? null : Boolean.valueOf("S".equals(logico));
            case "D":
                return NativeSql.getTimestamp("DATA", "TSIPAR", "CHAVE = ? AND CODUSU = 0", params);
            default:
                throw new UnsupportedOperationException("MGECoreParameter.getParameter(" + chave
                        + "): parâmetro do tipo '" + tipo + "' não é lido pelo stand-in do host.");
        }
    }

    /**
     * O parâmetro da configuração de um módulo (tabela TSIPARMOD): true/false como Boolean, o mais
     * como texto; null quando ele não existe.
     */
    public static Object getParameter(String modulo, String chave) throws Exception {
        String valor = NativeSql.getString("VALOR", "TSIPARMOD", "MODULO = ? AND CHAVE = ?", new Object[] { modulo, chave });
        if (valor == null) {
            return null;
        } else if (valor.trim().matches("(?i)true|false")) {
            return Boolean.valueOf(valor.trim());
        }
        return valor;
    }

    /** Verdadeiro só quando o parâmetro lógico existe e vale S. */
    public static boolean getParameterAsBoolean(String chave) throws Exception {
        return Boolean.TRUE.equals(getParameter(chave));
    }
}

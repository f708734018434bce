package br.com.meldaria.jape.dicionario;

import br.com.meldaria.jape.dicionario.MetadadosTabela.Coluna;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * Part of the persistence stand-in: field values as the host's value objects hold them. Read from
 * the database: numbers as BigDecimal, VARCHAR/CHAR as String, TEXT (the host's CLOB) as char[],
 * dates as Timestamp, BYTEA as byte[]. Written: a value converted to its column's type, as Oracle
 * would convert it implicitly (a text "12" into a number column, a Date into a timestamp).
 */
public final class Valores {

    private static final String[] FORMATOS_DATA = { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy" };

    private Valores() {
    }

    /** Column i of the current row, by its PostgreSQL type. */
    public static Object ler(ResultSet rs, int i) throws SQLException {
        String tipo = rs.getMetaData().getColumnTypeName(i).toLowerCase();
        if (Coluna.isNumerico(tipo)) {
            return rs.getBigDecimal(i);
        } else if ("text".equals(tipo)) {
            String s = rs.getString(i);
            return s == null ? null : s.toCharArray();
        } else if (Coluna.isTextoSimples(tipo)) {
            return rs.getString(i);
        } else if (Coluna.isDataHora(tipo)) {
            return rs.getTimestamp(i);
        } else if ("bytea".equals(tipo)) {
            return rs.getBytes(i);
        }
        return rs.getObject(i);
    }

    /** The name (upper-cased) of column i. */
    public static String nomeColuna(ResultSetMetaData md, int i) throws SQLException {
        return md.getColumnLabel(i).toUpperCase();
    }

    /** The value converted to the column's type, in the form the value object holds after a read. */
    public static Object paraColuna(Object v, Coluna c) {
        if (v == null) {
            return null;
        }
        if (c.isNumerica()) {
            if (v instanceof BigDecimal) {
                return v;
            }
            if (v instanceof Number) {
                return new BigDecimal(v.toString());
            }
            if (v instanceof Boolean) {
                return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            String s = texto(v).trim();
            if (s.isEmpty()) {
                return null;
            }
            try {
                return new BigDecimal(s.replace(',', '.'));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Valor '" + s + "' não é um número para o campo " + c.getNome());
            }
        }
        if (c.isClob()) {
            return v instanceof char[] ? v : texto(v).toCharArray();
        }
        if (c.isTexto()) {
            return texto(v);
        }
        if (c.isData()) {
            return timestamp(v, c.getNome());
        }
        if (c.isBinaria()) {
            if (v instanceof byte[]) {
                return v;
            }
            return texto(v).getBytes(StandardCharsets.UTF_8);
        }
        return v;
    }

    /** Binds a value to parameter i: dates as LocalDateTime (so that TRUNC(?, 'MM') and the like resolve), char[] as text. */
    public static void vincular(PreparedStatement ps, int i, Object v) throws SQLException {
        if (v instanceof Timestamp) {
            ps.setObject(i, ((Timestamp) v).toLocalDateTime());
        } else if (v instanceof java.util.Date) {
            ps.setObject(i, new Timestamp(((java.util.Date) v).getTime()).toLocalDateTime());
        } else if (v instanceof char[]) {
            ps.setString(i, new String((char[]) v));
        } else if (v instanceof byte[]) {
            ps.setBytes(i, (byte[]) v);
        } else {
            ps.setObject(i, v);
        }
    }

    /** Whether two values, already converted to one column's type, are the same. */
    public static boolean iguais(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof char[] && b instanceof char[]) {
            return Arrays.equals((char[]) a, (char[]) b);
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        return a.equals(b);
    }

    private static String texto(Object v) {
        if (v instanceof char[]) {
            return new String((char[]) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof byte[]) {
            return new String((byte[]) v, StandardCharsets.UTF_8);
        }
        return v.toString();
    }

    private static Timestamp timestamp(Object v, String campo) {
        if (v instanceof Timestamp) {
            return (Timestamp) v;
        }
        if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return Timestamp.valueOf(((LocalDate) v).atStartOfDay());
        }
        if (v instanceof Number) {
            return new Timestamp(((Number) v).longValue());
        }
        String s = texto(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Timestamp.valueOf(s.length() == 10 && s.charAt(4) == '-' ? s + " 00:00:00" : s.replace('T', ' '));
        } catch (IllegalArgumentException e) {
            for (String f : FORMATOS_DATA) {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                try {
                    return new Timestamp(fmt.parse(s).getTime());
                } catch (ParseException outra) {
                    // next format
                }
            }
        }
        throw new IllegalArgumentException("Valor '" + s + "' não é uma data para o campo " + campo);
    }
}

package com.meldaria.util;

import java.math.BigDecimal;
import java.text.Normalizer;

/** Stand-in for the host's StringUtils: null-safe text helpers (cut, pad, empty tests, accents). */
public class StringUtils {

    /**
     * Fixed-width slice: qtd characters from the 1-based position pos (0 reads as 1). A short or
     * null text is padded on the right with spaces, so the result always has qtd characters.
     */
    public static String copy(String val, int pos, int qtd) {
        String texto = val == null ? "" : val;
        int inicio = pos > 0 ? pos - 1 : 0;
        if (texto.length() < inicio + qtd) {
            texto = padr(texto, inicio + qtd);
        }
        return texto.substring(inicio, inicio + qtd);
    }

    /** Like copy, without the padding: as many of the qtd characters as the text has. */
    public static String copySemPadr(String val, int pos, int qtd) {
        String texto = val == null ? "" : val;
        int inicio = Math.min(pos > 0 ? pos - 1 : 0, texto.length());
        int fim = Math.min(inicio + qtd, texto.length());
        return texto.substring(inicio, fim);
    }

    /** The first n characters of the text (all of it when shorter); null stays null. */
    public static String left(String val, int n) {
        if (val == null) {
            return null;
        }
        return val.length() > n ? val.substring(0, n) : val;
    }

    /** The value as text, left-padded with spaces to size characters. */
    public static String padl(Object val, int size) {
        return padl(val, size, ' ');
    }

    /**
     * The value as text, left-padded with ch to size characters. A longer text keeps its last
     * size characters; null is treated as an empty text.
     */
    public static String padl(Object val, int size, char ch) {
        String texto = texto(val);
        if (texto.length() >= size) {
            return texto.substring(texto.length() - size);
        }
        StringBuilder sb = new StringBuilder(size);
        for (int i = texto.length(); i < size; i++) {
            sb.append(ch);
        }
        return sb.append(texto).toString();
    }

    /**
     * The text right-padded with spaces to size characters. A longer text keeps its first size
     * characters; null is treated as an empty text.
     */
    public static String padr(String val, int size) {
        String texto = val == null ? "" : val;
        if (texto.length() >= size) {
            return texto.substring(0, size);
        }
        StringBuilder sb = new StringBuilder(size).append(texto);
        while (sb.length() < size) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** The number left-padded with zeros to size digits, e.g. (105, 4) gives "0105". */
    public static String stringZero(int valor, int size) {
        return padl(String.valueOf(valor), size, '0');
    }

    /** True for null and for an empty text (a text of blanks is not empty). */
    public static boolean isEmpty(Object val) {
        if (val == null) {
            return true;
        }
        if (val instanceof CharSequence) {
            return ((CharSequence) val).length() == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object val) {
        return !isEmpty(val);
    }

    /** Null when the text is null or only blanks; otherwise the text itself. */
    public static String getEmptyAsNull(String val) {
        if (val == null || val.trim().length() == 0) {
            return null;
        }
        return val;
    }

    /** "" for null; otherwise the text. */
    public static String getNullAsEmpty(String val) {
        return val == null ? "" : val;
    }

    /** "" for null; otherwise the value as text (numbers without exponent). */
    public static String getNullAsEmpty(Object val) {
        return texto(val);
    }

    /** True when the text is non-empty and made only of digits 0-9. */
    public static boolean isNumeric(String val) {
        if (val == null || val.length() == 0) {
            return false;
        }
        for (int i = 0; i < val.length(); i++) {
            char c = val.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /** The text with accents and cedillas removed (e.g. "São João" gives "Sao Joao"). */
    public static String replaceAccentuatedChars(String val) {
        if (val == null) {
            return null;
        }
        String decomposto = Normalizer.normalize(val, Normalizer.Form.NFD);
        return decomposto.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /** Regular-expression replacement, as String.replaceAll; null stays null. */
    public static String replaceAll(String val, String regex, String substituto) {
        return val == null ? null : val.replaceAll(regex, substituto);
    }

    /** Literal replacement of every occurrence of procurado; null stays null. */
    public static String replaceString(String val, String procurado, String substituto) {
        if (val == null || procurado == null || procurado.length() == 0) {
            return val;
        }
        return val.replace(procurado, substituto == null ? "" : substituto);
    }

    /** Trim that keeps null as null. */
    public static String trim(String val) {
        return val == null ? null : val.trim();
    }

    /** Lower-case hexadecimal of the bytes, two digits each. */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * CNPJ (14 digits) as 00.000.000/0000-00 and CPF (11 digits) as 000.000.000-00. Other texts
     * come back as given.
     */
    public static String formataCgcCpf(String val) {
        if (val == null) {
            return null;
        }
        String d = val.replaceAll("[^0-9]", "");
        if (d.length() == 14) {
            return d.substring(0, 2) + "." + d.substring(2, 5) + "." + d.substring(5, 8) + "/" + d.substring(8, 12) + "-" + d.substring(12);
        }
        if (d.length() == 11) {
            return d.substring(0, 3) + "." + d.substring(3, 6) + "." + d.substring(6, 9) + "-" + d.substring(9);
        }
        return val;
    }

    /** A 7-character plate as AAA-9999 (or AAA-9A99); other texts come back as given. */
    public static String formataPlaca(String val) {
        if (val == null) {
            return null;
        }
        String p = val.trim().toUpperCase();
        if (p.length() == 7 && p.indexOf('-') < 0) {
            return p.substring(0, 3) + "-" + p.substring(3);
        }
        return val;
    }

    private static String texto(Object val) {
        if (val == null) {
            return "";
        }
        if (val instanceof BigDecimal) {
            return ((BigDecimal) val).toPlainString();
        }
        return val.toString();
    }
}

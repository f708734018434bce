package com.meldaria.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Stand-in for the host's BigDecimalUtil: shared constants, rounding and pt-BR formatting. */
public class BigDecimalUtil {

    /** Precision used for divisions: 16 significant digits, half up. */
    public static final MathContext MATH_CTX = new MathContext(16, RoundingMode.HALF_UP);

    public static final BigDecimal CEM_VALUE = BigDecimal.valueOf(100);

    public static final BigDecimal ZERO_VALUE = BigDecimal.ZERO;

    public static BigDecimal getValueOrZero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /** The value, or padrao when it is null. */
    public static BigDecimal getValue(BigDecimal valor, BigDecimal padrao) {
        return valor == null ? padrao : valor;
    }

    /** The value rounded half up to casas decimal places; null stays null. */
    public static BigDecimal getRounded(BigDecimal valor, int casas) {
        return valor == null ? null : valor.setScale(casas, RoundingMode.HALF_UP);
    }

    public static BigDecimal getRounded(double valor, int casas) {
        return getRounded(BigDecimal.valueOf(valor), casas);
    }

    /** a - b computed in decimal, so 103.5 - 100.0 gives exactly 3.5. */
    public static double subtractDouble(double a, double b) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
    }

    /** The value in pt-BR notation with casas decimals, e.g. (1234.5, 2) gives "1.234,50". Null counts as zero. */
    public static String formatCurrency(BigDecimal valor, int casas) {
        StringBuilder padrao = new StringBuilder("#,##0");
        if (casas > 0) {
            padrao.append('.');
            for (int i = 0; i < casas; i++) {
                padrao.append('0');
            }
        }
        DecimalFormat df = new DecimalFormat(padrao.toString(), new DecimalFormatSymbols(new Locale("pt", "BR")));
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(getValueOrZero(valor));
    }

    /** Money amount with 2 decimals in pt-BR notation, without currency symbol: "1.234,50". */
    public static String toCurrency(BigDecimal valor) {
        return formatCurrency(valor, 2);
    }

    /** The number in the text (surrounding blanks ignored); null or blank text gives null. */
    public static BigDecimal valueOf(String valor) {
        if (valor == null || valor.trim().length() == 0) {
            return null;
        }
        return new BigDecimal(valor.trim());
    }

    public static BigDecimal valueOf(double valor) {
        return BigDecimal.valueOf(valor);
    }

    public static BigDecimal valueOf(long valor) {
        return BigDecimal.valueOf(valor);
    }

    public static BigDecimal valueOf(int valor) {
        return BigDecimal.valueOf(valor);
    }
}

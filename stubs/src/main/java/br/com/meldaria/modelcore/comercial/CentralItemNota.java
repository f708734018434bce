package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Stand-in for the host's item central: recalculates, in the item's value object, the values that
 * depend on a changed field (quantity or unit price: total, ICMS base and ICMS, or for an item with
 * ALIQISS the ISS base and ISS; ICMS base: ICMS). Other fields' recalculation is not part of the
 * stand-in.
 */
public class CentralItemNota {

    public void recalcularValores(String campo, String valorAnterior, DynamicVO itemVO, BigDecimal nuNota) throws Exception {
        if ("QTDNEG".equals(campo) || "VLRUNIT".equals(campo)) {
            BigDecimal vlrTot = itemVO.asBigDecimalOrZero("QTDNEG").multiply(itemVO.asBigDecimalOrZero("VLRUNIT"))
                    .setScale(2, RoundingMode.HALF_UP);
            itemVO.setProperty("VLRTOT", vlrTot);
            if (itemVO.asBigDecimalOrZero("ALIQICMS").signum() != 0) {
                itemVO.setProperty("BASEICMS", vlrTot.subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
            }
            if (itemVO.asBigDecimalOrZero("ALIQISS").signum() != 0) {
                BigDecimal baseIss = vlrTot.subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
                itemVO.setProperty("BASEISS", baseIss);
                itemVO.setProperty("VLRISS", baseIss.multiply(itemVO.asBigDecimal("ALIQISS"))
                        .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
            }
        } else if (!"BASEICMS".equals(campo)) {
            throw new UnsupportedOperationException(String.format("Recálculo do item pelo campo %s não disponível no stand-in do host.", campo));
        }
        BigDecimal vlrIcms = itemVO.asBigDecimalOrZero("BASEICMS").multiply(itemVO.asBigDecimalOrZero("ALIQICMS"))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        itemVO.setProperty("VLRICMS", vlrIcms);
    }
}

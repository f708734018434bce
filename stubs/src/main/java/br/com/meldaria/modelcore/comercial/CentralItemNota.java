package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Stand-in for the host's item central: recalculates, in the item's value object, the values that
 * depend on a changed field (quantity or unit price: total, ICMS base and ICMS; ICMS base: ICMS).
 * Other fields' recalculation is not part of the stand-in.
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
        } else if (!"BASEICMS".equals(campo)) {
            throw new UnsupportedOperationException(String.format("Recálculo do item pelo campo %s não disponível no stand-in do host.", campo));
        }
        BigDecimal vlrIcms = itemVO.asBigDecimalOrZero("BASEICMS").multiply(itemVO.asBigDecimalOrZero("ALIQICMS"))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        itemVO.setProperty("VLRICMS", vlrIcms);
    }
}

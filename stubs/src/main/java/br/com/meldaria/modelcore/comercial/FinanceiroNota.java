package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Part of the stand-in for the host's commercial centrals: the financial title of a confirmed
 * note. One TGFFIN row with the note's value: a receivable for sales (TIPMOV 'V', 'P'), a payable
 * for purchases (TIPMOV 'C', 'O'); other movements, and notes without value, have none.
 */
public final class FinanceiroNota {

    private FinanceiroNota() {
    }

    public static void gerar(EntityFacade dwfEntityFacade, DynamicVO cabVO) throws Exception {
        String tipMov = cabVO.asString("TIPMOV");
        BigDecimal recDesp;
        if ("V".equals(tipMov) || "P".equals(tipMov)) {
            recDesp = BigDecimal.ONE;
        } else if ("C".equals(tipMov) || "O".equals(tipMov)) {
            recDesp = BigDecimal.ONE.negate();
        } else {
            return;
        }
        if (cabVO.asBigDecimalOrZero("VLRNOTA").signum() <= 0) {
            return;
        }
        DynamicVO finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
        finVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
        finVO.setProperty("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
        finVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
        finVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARC"));
        finVO.setProperty("CODTIPOPER", cabVO.asBigDecimal("CODTIPOPER"));
        finVO.setProperty("CODNAT", cabVO.asBigDecimal("CODNAT"));
        finVO.setProperty("CODCENCUS", cabVO.asBigDecimal("CODCENCUS"));
        finVO.setProperty("DTNEG", cabVO.asTimestamp("DTNEG"));
        finVO.setProperty("DTVENC", cabVO.asTimestamp("DTNEG"));
        finVO.setProperty("VLRDESDOB", cabVO.asBigDecimal("VLRNOTA"));
        finVO.setProperty("RECDESP", recDesp);
        finVO.setProperty("DESDOBRAMENTO", "1");
        finVO.setProperty("ORIGEM", "E");
        finVO.setProperty("PROVISAO", "N");
        dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
    }

    /** Replaces the open titles of a confirmed note after its value changed; settled ones forbid it. */
    public static void regerar(EntityFacade dwfEntityFacade, DynamicVO cabVO) throws Exception {
        BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
        Collection<PersistentLocalEntity> titulos = dwfEntityFacade.findByDynamicFinder(
                new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));
        for (PersistentLocalEntity titulo : titulos) {
            if (((DynamicVO) titulo.getValueObject()).asTimestamp("DHBAIXA") != null) {
                throw new Exception(String.format("Nota %s possui financeiro baixado: o valor da nota não pode ser alterado.", nuNota));
            }
        }
        for (PersistentLocalEntity titulo : titulos) {
            titulo.remove();
        }
        gerar(dwfEntityFacade, cabVO);
    }
}

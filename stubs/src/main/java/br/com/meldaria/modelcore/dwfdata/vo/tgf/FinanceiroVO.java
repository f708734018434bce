package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/**
 * Stand-in for the host's typed view of a TGFFIN (Financeiro) row: an interface over the row's
 * DynamicVO, obtained through DynamicVO.wrapInterface(FinanceiroVO.class); each accessor maps to
 * the column of the same name.
 */
public interface FinanceiroVO extends DynamicVO {

    void setNURENEG(BigDecimal nureneg);
}

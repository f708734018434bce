package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Stand-in for the host's reversal (estorno) of a settlement: preparaEstorno loads and checks the
 * titles settled by one bank movement (NUBCO); FinanceiroUtils.estornoFinanceirosPorNubco then
 * reopens them. A settlement that left part of the title pending would need recomposing, which is
 * not part of the stand-in (its BaixaHelper makes no partial settlements).
 */
public class EstornoHelper {

    private final EntityFacade dwfEntityFacade;
    private BigDecimal nuBco;
    private boolean recomposicao;

    public EstornoHelper(EntityFacade dwfEntityFacade) {
        this.dwfEntityFacade = dwfEntityFacade;
    }

    public void preparaEstorno(BigDecimal nuBco, BigDecimal codUsu) throws Exception {
        if (nuBco == null) {
            throw new Exception("Financeiro sem movimento bancário (NUBCO): não há baixa para estornar.");
        }
        Collection<DynamicVO> titulos = dwfEntityFacade.findByDynamicFinderAsVO(
                new FinderWrapper("Financeiro", "this.NUBCO = ?", new Object[] { nuBco }));
        if (titulos.isEmpty()) {
            throw new Exception(String.format("Nenhum título baixado no movimento bancário %s.", nuBco));
        }
        this.nuBco = nuBco;
        this.recomposicao = false;
        for (DynamicVO finVO : titulos) {
            BigDecimal devido = finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRJURO"))
                    .add(finVO.asBigDecimalOrZero("VLRMULTA")).subtract(finVO.asBigDecimalOrZero("VLRDESC"));
            if (finVO.asBigDecimalOrZero("VLRBAIXA").compareTo(devido) < 0) {
                recomposicao = true;
            }
        }
    }

    /** Whether a title of the movement was settled only in part. */
    public boolean isRecomposicao() {
        return recomposicao;
    }

    public void efetuaRecomposicao(BigDecimal codUsu) throws Exception {
        throw new UnsupportedOperationException(String.format("Recomposição de título baixado parcialmente (movimento %s) "
                + "não disponível no stand-in do host.", nuBco));
    }
}

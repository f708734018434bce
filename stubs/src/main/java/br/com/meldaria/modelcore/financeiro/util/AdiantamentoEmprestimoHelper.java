package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Stand-in for the host's advance/loan installments: saves the given titles as TGFFIN rows and
 * writes each generated NUFIN back into the caller's value object.
 */
public class AdiantamentoEmprestimoHelper {

    public void salvarParcelamento(Collection<DynamicVO> titulos, BigDecimal codUsu) throws Exception {
        if (titulos == null || titulos.isEmpty()) {
            throw new Exception("Nenhum título informado para o adiantamento/empréstimo.");
        }
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        for (DynamicVO finVO : titulos) {
            if (finVO.asBigDecimalOrZero("VLRDESDOB").signum() <= 0) {
                throw new Exception("Valor do título de adiantamento/empréstimo deve ser maior que zero.");
            }
            DynamicVO salvoVO = (DynamicVO) dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO).getValueObject();
            finVO.setProperty("NUFIN", salvoVO.asBigDecimal("NUFIN"));
        }
    }
}

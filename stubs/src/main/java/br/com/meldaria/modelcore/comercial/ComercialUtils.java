package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Collection;

/** Stand-in for the host's commercial utilities: the next freight-settlement number. */
public class ComercialUtils {

    /** The next NUACERTO of the freight settlements (AcertoFrete): the highest one plus one. */
    public static BigDecimal getProximoNumeroAcertoFrete(EntityFacade dwfEntityFacade) throws Exception {
        FinderWrapper finder = new FinderWrapper("AcertoFrete", "this.NUACERTO IS NOT NULL");
        finder.setOrderBy("this.NUACERTO DESC");
        finder.setMaxResults(1);
        Collection<?> acertos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        if (acertos.isEmpty()) {
            return BigDecimal.ONE;
        }
        return ((DynamicVO) acertos.iterator().next()).asBigDecimal("NUACERTO").add(BigDecimal.ONE);
    }
}

/*
 * Copies the routing rows of a duplicated order onto the newly inserted order. After an insert, if
 * the session carries the number of the order being duplicated, every TmsRoteiro row of that order
 * is created again under the new order's NUPED. When that session property is null, the insert
 * does nothing more.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class TmsPedidoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        // This is the number whose routing rows get copied; the new order's number is read from
        // vo.
        BigDecimal nuPedido = JapeSession.getPropertyAsBigDecimal("old.numero.pedido.duplicando");
        if (nuPedido != null) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Collection<DynamicVO> roteirosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRoteiro", "this.NUPED = ?", nuPedido));
            Iterator<DynamicVO> ite = roteirosVO.iterator();
            while (ite.hasNext()) {
            	DynamicVO roteiroVO = ite.next();
            	roteiroVO.setProperty("NUPED", vo.asBigDecimal("NUPED"));
                dwfEntityFacade.createEntity("TmsRoteiro", (EntityVO) roteiroVO);
            }
        }
    }
}

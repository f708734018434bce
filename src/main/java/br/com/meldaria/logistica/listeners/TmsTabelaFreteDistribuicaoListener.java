/*
 * Copies a freight table's routes when the record-copy action creates the table. After an insert,
 * if the session flags a copy and holds the source CODTABELA, each TmsRotasTabelaFrete row of the
 * source table is created again under the new table. For each route, copiar then copies its weight
 * bands, volume bands and additional values. Ordinary inserts leave is.copying.record false, and
 * nothing is copied.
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

public class TmsTabelaFreteDistribuicaoListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
		    BigDecimal codTabelaCopiado = JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:CODTABELA");
		    if (codTabelaCopiado != null) {
		    	
		    	// Copiar rotas
		    	Collection<DynamicVO> destino = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TmsRotasTabelaFrete", "this.CODTABELA = ?", new Object[] { codTabelaCopiado }));
		        for (DynamicVO destinoVO : destino) {
		            destinoVO.clearReferences();
		            destinoVO.setProperty("CODTABELA", vo.asBigDecimal("CODTABELA"));
		            dwfEntityFacade.createEntity("TmsRotasTabelaFrete", (EntityVO) destinoVO);
		            // SEQROTA is read from the reused VO, so the children are looked up under the
		            // source table with that route number and written to destinoVO's new
		            // CODTABELA. For example, source table 10 route 3 feeds new table 15 route 3
		            // if the created route keeps number 3.
		            copiar("TmsFaixaPesoTabelaFrete", codTabelaCopiado, destinoVO.asBigDecimal("SEQROTA"), destinoVO);
		            copiar("TmsFaixaVolumeTabelaFrete", codTabelaCopiado, destinoVO.asBigDecimal("SEQROTA"), destinoVO);
		            copiar("TmsValoresAdicTabelaFrete", codTabelaCopiado, destinoVO.asBigDecimal("SEQROTA"), destinoVO);
		        }
		    }
		}
    }

    /**
     * Creates every row of the entity that matches the source table and route again under newVO's
     * CODTABELA and SEQROTA, clearing each VO's references before its key is rewritten.
     */
    private void copiar(String entidade, BigDecimal codTabelaCopiado, BigDecimal seqRotaCopiado, DynamicVO newVO) throws Exception {    	
		// Copia os registros da entidade da rota de origem para a nova rota
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<EntityVO> destino = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(entidade, "this.CODTABELA = ? AND this.SEQROTA = ?", new Object[] { codTabelaCopiado, seqRotaCopiado }));
		for (EntityVO destinoVO : destino) {
		    ((DynamicVO) destinoVO).clearReferences();
		    ((DynamicVO) destinoVO).setProperty("CODTABELA", newVO.asBigDecimal("CODTABELA"));
		    ((DynamicVO) destinoVO).setProperty("SEQROTA", newVO.asBigDecimal("SEQROTA"));
		    dwfEntityFacade.createEntity(entidade, destinoVO);
		}
    }
}

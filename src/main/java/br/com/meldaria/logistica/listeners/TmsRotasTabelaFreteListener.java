/*
 * Handles route rows of a freight table. Inserts and updates first pass the row through
 * validarCampos. After an insert made by the record-copy action, the source route's weight bands,
 * volume bands and additional values are created again under the new route's key. The source key
 * comes from session properties, so afterInsert copies only while is.copying.record is true.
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

public class TmsRotasTabelaFreteListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;
	
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validarCampos(vo);
    }

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // The default of false makes ordinary inserts skip the copy.
        if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
            BigDecimal codTabelaCopiado = JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:CODTABELA");
            BigDecimal seqRotaCopiado = JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:SEQROTA");
            // Without a source route number the child lookups have nothing to match, so no child
            // rows are copied.
            if (seqRotaCopiado != null) {                
            	copiar("TmsFaixaPesoTabelaFrete", codTabelaCopiado, seqRotaCopiado, vo);
            	copiar("TmsFaixaVolumeTabelaFrete", codTabelaCopiado, seqRotaCopiado, vo);
            	copiar("TmsValoresAdicTabelaFrete", codTabelaCopiado, seqRotaCopiado, vo);          
            }
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validarCampos(vo);
    }

    private void validarCampos(DynamicVO vo) {

    }
    
    /**
     * Finds rows of the entity that have the source CODTABELA and SEQROTA, then creates each again
     * under newVO's key. For example, bands of table 10 route 2 become bands of table 12 route 5
     * when newVO holds 12 and 5. Before the key fields are overwritten and the VO is passed to
     * createEntity, clearReferences is called on each found VO.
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

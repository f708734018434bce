/*
 * Fills a manifest's gross-weight total and unit before it is inserted or updated. The total is
 * the sum of the CT-e note weights for the notes linked to the same NUVIAG and SEQMDFE. This runs
 * only when the TMS configuration leaves TIPOUNDMDFE empty.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class ManifestoListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;
    
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        atualizarPeso(vo);
        // The weight fields were changed on the VO after the update began, so the modified fields
        // are flagged for reevaluation; the insert path does not set this flag.
        event.getModifingFields().setReavaliate(true);
    }
    
    
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        atualizarPeso(vo);
    }
    
    private void atualizarPeso(DynamicVO vo) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        
        // The TMS configuration is always the row with primary key 1.
        DynamicVO configTmsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsConfiguracao", BigDecimal.ONE);
        
        // Only with no unit type configured is the weight taken from CT-e notes; otherwise the
        // manifest's weight fields are left as supplied.
        if (StringUtils.isEmpty(configTmsVO.asString("TIPOUNDMDFE"))) {
            Collection<DynamicVO> notasMDfe = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotasMDF", "this.NUVIAG = ? AND this.SEQMDFE = ?", 
                                                new Object[] { vo.asBigDecimal("NUVIAG"), vo.asBigDecimal("SEQMDFE") }));
            BigDecimal peso = BigDecimal.ZERO;
            for (DynamicVO notas : notasMDfe) {
                Collection<DynamicVO> notasCte = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", 
                                                    new Object[] { notas.asBigDecimal("NUNOTA") }));
                for (DynamicVO notaVO : notasCte) {
                    peso = peso.add(notaVO.asBigDecimalOrZero("PESO"));
                }
            }

            // A zero total keeps the existing values. For example, notes weighing 120 and 80 give
            // 200, so UNMED becomes "01" and PESOBRUTOTOT becomes 200.
            if (peso.doubleValue() > 0d) {
                vo.setProperty("UNMED", "01");
                vo.setProperty("PESOBRUTOTOT", peso);
            }
        }
    }
    
}

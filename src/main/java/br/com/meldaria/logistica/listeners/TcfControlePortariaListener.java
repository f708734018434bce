/*
 * Keeps the km history rows of origin 'P' in TmsHistoricoKm in step with the gate control record
 * being saved: after an insert it creates one, before an update it copies the new KM and entry
 * time into the matching rows, and before a delete it removes them. All three handlers find a
 * record's history rows by the same triple of vehicle code, origin 'P' and CODORIGEM equal to the
 * control number. Only creation depends on the ATUALIZAKMVEIPORT flag of configuration row 1, so
 * update and delete act on any matching rows, whatever the flag says.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public class TcfControlePortariaListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    /**
     * Runs after the insert, so the history row is built from the record's own saved values,
     * including NUCONTROLE.
     */
    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {

        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TcfConfiguracao", BigDecimal.ONE);

        // A history row is written only when the record has a vehicle and the configuration flag
        // is exactly "S".
        if (vo.asBigDecimal("CODVEICULO") != null && "S".equals(configVO.asString("ATUALIZAKMVEIPORT"))) {
            DynamicVO historicoMovimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TmsHistoricoKm");
            historicoMovimentoVO.setProperty("CODVEICULO", vo.asBigDecimal("CODVEICULO"));
            // The literal 'P' is also hard-coded in the finders of beforeUpdate and beforeDelete,
            // so changing it here would leave those rows unreachable.
            historicoMovimentoVO.setProperty("ORIGEM", "P");
            historicoMovimentoVO.setProperty("KM", vo.asBigDecimal("KM"));
            historicoMovimentoVO.setProperty("DHREFERENCIA", vo.asTimestamp("DHENT"));
            // CODORIGEM holds the control number, which is how later updates and deletes find this
            // row again.
            historicoMovimentoVO.setProperty("CODORIGEM", vo.asBigDecimal("NUCONTROLE"));
            dwfEntityFacade.createEntity("TmsHistoricoKm", (EntityVO) historicoMovimentoVO);
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO vo = (DynamicVO) event.getVo();
        ModifingFields modifing = event.getModifingFields();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Any other field change leaves the history untouched; only KM and DHENT are mirrored.
        if (modifing.isModifingAny("KM,DHENT")) {
            Collection<PersistentLocalEntity> historicos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TmsHistoricoKm", "this.CODVEICULO = ? AND this.ORIGEM = 'P' AND this.CODORIGEM = ?", new Object[] { vo.asBigDecimal("CODVEICULO"), vo.asBigDecimal("NUCONTROLE") }));

            for (PersistentLocalEntity persistent : historicos) {
                DynamicVO historicoMovimentoVO = (DynamicVO) persistent.getValueObject();
                historicoMovimentoVO.setProperty("KM", vo.asBigDecimal("KM"));
                historicoMovimentoVO.setProperty("DHREFERENCIA", vo.asTimestamp("DHENT"));
                // Each matched history row is written back with the record's new KM and DHENT as
                // its reference time.
                persistent.setValueObject((EntityVO) historicoMovimentoVO);
            }
        }
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {

        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Removes the linked rows before the control record itself goes, whether or not the
        // configuration flag is set.
        dwfEntityFacade.removeByCriteria(new FinderWrapper("TmsHistoricoKm", "this.CODVEICULO = ? AND this.ORIGEM = 'P' AND this.CODORIGEM = ?", new Object[] { vo.asBigDecimal("CODVEICULO"), vo.asBigDecimal("NUCONTROLE") }));
    }

}

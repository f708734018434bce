/*
 * Persistence listener for call center occurrence records. Before an insert or update it may copy
 * the occurrence date onto the linked TmsCallCenter record's DTENTREGA. Before a delete, or an
 * update that changes CODPARC or VLROCORRENCIA, it throws if NUFINREC or NUFINDESP is set, which
 * stops the write.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class TmsOcorrenciasCallCenterListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(final PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        atualizaDataEntrega(vo);
    }

    @Override
    public void beforeUpdate(final PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        ModifingFields modifing = event.getModifingFields();

        // Both conditions must hold to throw: a change to one of the two fields with either
        // financial key present. Any other update goes on to the date sync.
        if (modifing.isModifingAny("CODPARC,VLROCORRENCIA") && (vo.asBigDecimal("NUFINREC") != null || vo.asBigDecimal("NUFINDESP") != null)) {
            throw new Exception("Não é possível remover a ocorrência pois existem financeiros de receita ou despesa associado.");
        } else {
            atualizaDataEntrega(vo);
        }
    }

    @Override
    public void beforeDelete(final PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // Either key alone being non-null is enough to throw.
        if (vo.asBigDecimal("NUFINREC") != null || vo.asBigDecimal("NUFINDESP") != null) {
            throw new Exception("Não é possível remover a ocorrência pois existem financeiros de receita ou despesa associado.");
        }
    }

    // Copies the occurrence date to the call center delivery date when the occurrence type requires it
    private void atualizaDataEntrega(DynamicVO vo) throws Exception {
        // Without CODOCORRENCIA there is no occurrence type to look up, so nothing changes.
        if (vo.asBigDecimal("CODOCORRENCIA") != null) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO ocorrenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TmsOcorrenciaCte", vo.asBigDecimal("CODOCORRENCIA"));

            // Calling equals on the literal keeps a null ATUALIZADTCHEGADA from throwing; it just
            // skips the copy.
            if ("S".equals(ocorrenciaVO.asString("ATUALIZADTCHEGADA"))) {
                PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("TmsCallCenter", vo.asBigDecimal("CODCAL"));
                DynamicVO callCenterVO = (DynamicVO) persistent.getValueObject();
                callCenterVO.setProperty("DTENTREGA", vo.asTimestamp("DTOCORRENCIA"));
                // Setting the edited VO back on the entity applies the new DTENTREGA to the call
                // center record found by CODCAL.
                persistent.setValueObject((EntityVO) callCenterVO);
            }
        }
    }
}

/*
 * Makes ORDEM unique within a checklist model (CODMOD) for checklist items. Insert and update both
 * go through validateOrdem, which on update skips the check unless ORDEM really changed, then
 * refuses the save if any item of the same model already uses that order.
 */
package br.com.meldaria.logistica.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public class TcfItemCheckListListener extends PersistenceEventAdapter {

    /**
     * On update, the old VO decides whether the check runs at all.
     */
    private void validateOrdem(PersistenceEvent event, boolean isInsert) throws Exception {

        DynamicVO vo = (DynamicVO) event.getVo();
        BigDecimal codModelo = vo.asBigDecimal("CODMOD");
        BigDecimal ordem = vo.asBigDecimal("ORDEM");
        boolean validate = true;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        if (!isInsert) {
            ModifingFields modifingFields = event.getModifingFields();
            DynamicVO oldVo = (DynamicVO) event.getOldVO();
            BigDecimal oldOrdem = oldVo.asBigDecimal("ORDEM");

            if (!modifingFields.isModifing("ORDEM")) {
                validate = false;
            } else if (modifingFields.isModifing("ORDEM") && (oldOrdem == null ? ordem == null : ordem != null && oldOrdem.intValue() == ordem.intValue())) {
                validate = false;
            }
        }

        if (validate) {
            // The lookup uses the new model and order; on update the record itself still holds its
            // old order, so it doesn't match itself.
            FinderWrapper finder = new FinderWrapper("TcfItemCheckList", "this.CODMOD = ? AND this.ORDEM = ?", new Object[] {codModelo, ordem});
            Collection<DynamicVO> itensCheckList = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            // A null or empty result means the order is free.
            if (itensCheckList != null && !itensCheckList.isEmpty()) {
                throw new Exception("Ordem já utilizada em outro registro!");
            }
        }

    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validateOrdem(event, true);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validateOrdem(event, false);
    }
}

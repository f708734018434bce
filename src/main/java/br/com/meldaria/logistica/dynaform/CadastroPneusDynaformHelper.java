/*
 * Hides the add, remove and copy buttons on the form toolbar when the main entity is
 * TcfCadastroPneu or TcfVidasPneu; for any other entity, getToolBarManager returns null.
 */
package br.com.meldaria.logistica.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class CadastroPneusDynaformHelper extends DynaformHelperAdapter {

    private String entityName;

    public void setMainEntityName(String mainEntityName) {
        this.entityName = mainEntityName;
    }

    @Override
    public DynaformToolBarManager getToolBarManager() throws Exception {
        // equals is called on the literals, so a null name from a missing setMainEntityName call
        // gives false, not an exception.
        if ("TcfCadastroPneu".equals(entityName) || "TcfVidasPneu".equals(entityName)) {
            DynaformToolBarManager toolBar = new DynaformToolBarManager();
            toolBar.setUseDBNavAddButton(false);
            toolBar.setUseDBNavRemoveButton(false);
            toolBar.setUseDBNavCopyButton(false);
            return toolBar;
        }
        return null;
    }
}

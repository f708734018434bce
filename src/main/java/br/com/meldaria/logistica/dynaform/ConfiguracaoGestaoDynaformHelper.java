/*
 * Strips the TcfConfiguracao form toolbar of the personalized filter and of the add, remove, copy,
 * navigation, attachment and refresh buttons, returning null for every other entity name.
 */
package br.com.meldaria.logistica.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class ConfiguracaoGestaoDynaformHelper extends DynaformHelperAdapter {

    private String entityName;

    public void setMainEntityName(String mainEntityName) {
        this.entityName = mainEntityName;
    }

    @Override
    public DynaformToolBarManager getToolBarManager() throws Exception {
        // Calling equals on the literal makes a null entity name, such as when setMainEntityName
        // was never called, fall to the null branch.
        if ("TcfConfiguracao".equals(entityName)) {
            DynaformToolBarManager toolBar = new DynaformToolBarManager();
            toolBar.setUsePersonalizedFilter(false);
            toolBar.setUseDBNavAddButton(false);
            toolBar.setUseDBNavRemoveButton(false);
            toolBar.setUseDBNavCopyButton(false);
            toolBar.setUseDBNavNavigationButtons(false);
            toolBar.setUseDBNavAttachmentButton(false);
            toolBar.setUseDBNavRefreshButton(false);
            return toolBar;
        } else {
            return null;
        }
    }
}

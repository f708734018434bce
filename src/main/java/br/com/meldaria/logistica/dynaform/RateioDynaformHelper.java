/*
 * Adjusts the TmsRateioItemVeiculo form: its toolbar loses the personalized filter, and the note
 * number and item sequence of TGFITERATV are hidden. The hidden fields are returned for every
 * entity name, while the toolbar is null for any other name.
 */
package br.com.meldaria.logistica.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class RateioDynaformHelper extends DynaformHelperAdapter {

    private String entityName;

    public void setMainEntityName(String mainEntityName) {
        this.entityName = mainEntityName;
    }

    @Override
    public DynaformToolBarManager getToolBarManager() throws Exception {
        if ("TmsRateioItemVeiculo".equals(entityName)) {
            DynaformToolBarManager toolBar = new DynaformToolBarManager();
            toolBar.setUsePersonalizedFilter(false);
            return toolBar;
        }
        return null;
    }

    @Override
    public Collection<String> getInvisibleFields() throws Exception {
        // A new list is built on each call.
        Collection<String> invisibleFields = new ArrayList<>();

        invisibleFields.add("TGFITERATV.NUNOTA");
        invisibleFields.add("TGFITERATV.SEQUENCIA");

        return invisibleFields;
    }
}

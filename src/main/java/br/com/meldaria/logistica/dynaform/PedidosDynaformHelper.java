/*
 * Turns off the personalized filter on the form toolbar for the TmsPedido entity only; any other
 * or null entity name gets null.
 */
package br.com.meldaria.logistica.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class PedidosDynaformHelper extends DynaformHelperAdapter {

    private String entityName;

    public void setMainEntityName(String mainEntityName) {
        this.entityName = mainEntityName;
    }

    @Override
    public DynaformToolBarManager getToolBarManager() throws Exception {

        // equals on the literal keeps a null name from throwing.
        if("TmsPedido".equals(entityName) ) {

            DynaformToolBarManager toolBar = new DynaformToolBarManager();
            toolBar.setUsePersonalizedFilter(false);
            return toolBar;
        } else {
            return null;
        }
    }
}

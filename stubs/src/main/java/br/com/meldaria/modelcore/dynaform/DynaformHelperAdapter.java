package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

/**
 * Stand-in for the host's DynaformHelperAdapter: the screen helper the host calls when it builds a
 * screen. Each method is the neutral default (standard toolbar, no hidden or ignored fields, data
 * set untouched); a helper overrides the ones it needs.
 */
public class DynaformHelperAdapter {

    /** O nome da entidade principal da tela; a tela o informa antes das outras chamadas. */
    public void setMainEntityName(String mainEntityName) {
    }

    /** null: a tela usa a barra de ferramentas padrão. */
    public DynaformToolBarManager getToolBarManager() throws Exception {
        return null;
    }

    public Collection<String> getIgnoredFields() throws Exception {
        return new ArrayList<String>();
    }

    public Collection<String> getInvisibleFields() throws Exception {
        return new ArrayList<String>();
    }

    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        return new ArrayList<String>();
    }

    public void visitDataSetElement(Element dataSet) throws Exception {
    }
}

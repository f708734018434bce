package br.com.meldaria.jape.vo;

import java.util.Iterator;

/** Stand-in for the host's ValueObjectManager: copies value objects field by field. */
public class ValueObjectManager {

    private static final ValueObjectManager SINGLETON = new ValueObjectManager();

    public static ValueObjectManager getSingleton() {
        return SINGLETON;
    }

    /** Copies every plain field of origem into destino. */
    public void copyValueObject(DynamicVO origem, DynamicVO destino) {
        for (Iterator<VOProperty> it = origem.iterator(); it.hasNext();) {
            VOProperty p = it.next();
            destino.setProperty(p.getName(), p.getValue());
        }
    }
}

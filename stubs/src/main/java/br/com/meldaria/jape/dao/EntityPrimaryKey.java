package br.com.meldaria.jape.dao;

/** Stand-in for the host's EntityPrimaryKey: a row's key values, in key-field order. */
public class EntityPrimaryKey {

    private final Object[] valores;

    public EntityPrimaryKey(Object[] valores) {
        this.valores = valores;
    }

    public Object[] getValues() {
        return valores;
    }
}

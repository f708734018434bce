package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.dicionario.MetadadosTabela;

/**
 * Stand-in for the host's FieldMetadata: the type of one entity field in the data dictionary.
 * entityType: 0 data/hora, 1 texto, 2 número, 3 binário; userType: the dictionary type letter
 * (S texto, C texto longo, I inteiro, F decimal, D data, H data/hora, B binário).
 */
public class FieldMetadata {

    private final int entityType;
    private final String userType;
    private final String name;

    public FieldMetadata(int entityType, String userType) {
        this(null, entityType, userType);
    }

    public FieldMetadata(String name, int entityType, String userType) {
        this.name = name;
        this.entityType = entityType;
        this.userType = userType;
    }

    /** The metadata of a table column, by its database type. */
    public static FieldMetadata daColuna(MetadadosTabela.Coluna c) {
        if (c.isNumerica()) {
            boolean inteiro = c.getTipo().startsWith("int") || c.getTipo().endsWith("serial")
                    || ("numeric".equals(c.getTipo()) && c.getDecimais() == 0);
            return new FieldMetadata(c.getNome(), 2, inteiro ? "I" : "F");
        } else if (c.isData()) {
            return new FieldMetadata(c.getNome(), 0, "date".equals(c.getTipo()) ? "D" : "H");
        } else if (c.isClob()) {
            return new FieldMetadata(c.getNome(), 1, "C");
        } else if (c.isBinaria()) {
            return new FieldMetadata(c.getNome(), 3, "B");
        }
        return new FieldMetadata(c.getNome(), 1, "S");
    }

    public String getName() {
        return name;
    }

    public int getEntityType() {
        return entityType;
    }

    public String getUserType() {
        return userType;
    }
}

package br.com.meldaria.modelcore.metadata;

/**
 * Stand-in for the host's FieldMetadata: the type of one entity field in the data dictionary.
 * entityType: 0 data/hora, 1 texto, 2 número; userType: the dictionary type letter (S texto,
 * I inteiro, F decimal, D data, H data/hora).
 */
public class FieldMetadata {

    private final int entityType;
    private final String userType;

    public FieldMetadata(int entityType, String userType) {
        this.entityType = entityType;
        this.userType = userType;
    }

    public int getEntityType() {
        return entityType;
    }

    public String getUserType() {
        return userType;
    }
}

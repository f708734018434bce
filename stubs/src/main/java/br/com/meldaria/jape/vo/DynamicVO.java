package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Iterator;

/**
 * Stand-in for the host's DynamicVO: the value object of one entity row, read and written by
 * field name. A dotted name ("Cidade.UF") reads through the referenced entity. The stand-in's
 * implementation is {@link DynamicVOImpl}.
 */
public interface DynamicVO extends EntityVO {

    String asString(String campo);

    BigDecimal asBigDecimal(String campo);

    BigDecimal asBigDecimalOrZero(String campo);

    int asInt(String campo);

    double asDouble(String campo);

    Timestamp asTimestamp(String campo);

    char[] asClob(String campo);

    /** The referenced entity's value object (the host's spelling). */
    DynamicVO asDymamicVO(String referencia);

    Object getProperty(String campo);

    void setProperty(String campo, Object valor);

    boolean containsProperty(String campo);

    /** The plain fields (references left out). */
    Iterator<VOProperty> iterator();

    DynamicVO buildClone();

    void clearReferences();

    /** Sets the primary-key fields; null clears them, so that a save inserts a new row. */
    void setPrimaryKey(Object chave);

    void setAceptTransientProperties(boolean aceitar);

    /** A view of this value object through a typed VO interface (getXXX / setXXX). */
    <T> T wrapInterface(Class<T> tipo);
}

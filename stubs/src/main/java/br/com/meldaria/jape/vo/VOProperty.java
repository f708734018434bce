package br.com.meldaria.jape.vo;

/** Stand-in for the host's VOProperty: one field of a value object, name and value. */
public class VOProperty {

    private final String name;
    private final Object value;

    public VOProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}

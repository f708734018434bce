package br.com.meldaria.jape.event;

import java.util.Map;

/** Stand-in for the host's ModifingFields: the fields an update changes, with their old values. */
public class ModifingFields {

    private final Map<String, Object> valoresAntigos;
    private boolean reavaliar;

    public ModifingFields(Map<String, Object> valoresAntigos) {
        this.valoresAntigos = valoresAntigos;
    }

    public boolean isModifing(String campo) {
        return valoresAntigos.containsKey(campo.trim());
    }

    /** campos: names separated by commas. */
    public boolean isModifingAny(String campos) {
        for (String campo : campos.split(",")) {
            if (isModifing(campo)) {
                return true;
            }
        }
        return false;
    }


    /** The names of the fields being changed. */
    public java.util.Set<String> getCampos() {
        return java.util.Collections.unmodifiableSet(valoresAntigos.keySet());
    }

    @Override
    public String toString() {
        return "ModifingFields" + valoresAntigos.keySet();
    }

    /** Asks the save to compare the fields again, after a listener changed the value object. */
    public void setReavaliate(boolean reavaliar) {
        this.reavaliar = reavaliar;
    }

}

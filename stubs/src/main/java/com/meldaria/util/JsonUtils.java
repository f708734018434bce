package com.meldaria.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's JsonUtils: null-safe reads of gson JsonObject members. */
public class JsonUtils {

    /** True for null and for an object without members. */
    public static boolean isEmpty(JsonObject obj) {
        return obj == null || obj.entrySet().isEmpty();
    }

    /** The member as text; null when absent or JSON null. Objects and arrays come back as JSON text. */
    public static String getString(JsonObject obj, String nome) {
        JsonElement e = membro(obj, nome);
        if (e == null) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The member as boolean (true, "true", "S"); false when absent. */
    public static boolean getBoolean(JsonObject obj, String nome) {
        String valor = getString(obj, nome);
        return valor != null && ("true".equalsIgnoreCase(valor.trim()) || "S".equalsIgnoreCase(valor.trim()));
    }

    /** The member as a number; null when absent, JSON null or empty text. */
    public static BigDecimal getBigDecimal(JsonObject obj, String nome) {
        String valor = getString(obj, nome);
        if (valor == null || valor.trim().length() == 0) {
            return null;
        }
        return new BigDecimal(valor.trim());
    }

    public static BigDecimal getBigDecimalOrZero(JsonObject obj, String nome) {
        return BigDecimalUtil.getValueOrZero(getBigDecimal(obj, nome));
    }

    /**
     * The member as a number written either plainly ("1234.56") or in pt-BR notation
     * ("1.234,56"); null when absent or empty.
     */
    public static BigDecimal formatToBigDecimal(JsonObject obj, String nome) {
        String valor = getString(obj, nome);
        if (valor == null || valor.trim().length() == 0) {
            return null;
        }
        String v = valor.trim();
        if (v.indexOf(',') >= 0) {
            v = v.replace(".", "").replace(',', '.');
        }
        return new BigDecimal(v);
    }

    public static BigDecimal formatToBigDecimalOrZero(JsonObject obj, String nome) {
        return BigDecimalUtil.getValueOrZero(formatToBigDecimal(obj, nome));
    }

    /** The member as a date/time, read as TimeUtils.buildTimestamp reads text; null when absent. */
    public static Timestamp getTimestamp(JsonObject obj, String nome) {
        return TimeUtils.buildTimestamp(getString(obj, nome));
    }

    /** The member as an array; null when absent or not an array. */
    public static JsonArray getJsonArray(JsonObject obj, String nome) {
        JsonElement e = membro(obj, nome);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    /** The object entries of the array, in order (other entries skipped); empty for null. */
    public static List<JsonObject> getJsonObjectList(JsonArray array) {
        List<JsonObject> lista = new ArrayList<JsonObject>();
        if (array != null) {
            for (JsonElement e : array) {
                if (e != null && e.isJsonObject()) {
                    lista.add(e.getAsJsonObject());
                }
            }
        }
        return lista;
    }

    private static JsonElement membro(JsonObject obj, String nome) {
        if (obj == null) {
            return null;
        }
        JsonElement e = obj.get(nome);
        return e == null || e.isJsonNull() ? null : e;
    }
}

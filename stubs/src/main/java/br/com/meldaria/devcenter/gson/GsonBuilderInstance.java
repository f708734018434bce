package br.com.meldaria.devcenter.gson;

import shadow.com.google.gson.Gson;

/** Stand-in for the host's GsonBuilderInstance: the one shared (shaded) Gson the service beans use. */
public class GsonBuilderInstance {

    private static final Gson GSON = new Gson(new com.google.gson.GsonBuilder().create());

    public static Gson getGson() {
        return GSON;
    }
}

package shadow.com.google.gson;

import com.google.gson.JsonElement;

/**
 * Stand-in for the host's shaded copy of Gson: hands each call on to com.google.gson.Gson
 * (which is final, so it is wrapped rather than extended).
 */
public class Gson {

    private final com.google.gson.Gson gson;

    /**
     * Unlike Gson, this has no no-argument constructor.
     */
    public Gson(com.google.gson.Gson gson) {
        this.gson = gson;
    }

    /** The tree converted to classOfT; a null tree (absent member) gives null. */
    public <T> T fromJson(JsonElement json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public JsonElement toJsonTree(Object src) {
        return gson.toJsonTree(src);
    }
}

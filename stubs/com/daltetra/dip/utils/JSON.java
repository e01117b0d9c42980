// Stand-in for the DIP platform's JSON helper: one shared Gson, with registered type adapters and @PolyJSON support.
package com.daltetra.dip.utils;

import com.daltetra.dip.utils.polyjson.PolyJSONAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSON {
    /** Serializer and deserializer of one type, registered with {@link #registerAdapter}. */
    public interface Adapter<T> extends JsonSerializer<T>, JsonDeserializer<T> {}

    public static class StringList extends ArrayList<String> {}

    private static final Map<Type, Object> adapters = new LinkedHashMap<>();
    private static volatile Gson gson = build(false);
    private static volatile Gson prettyGson = build(true);

    private static synchronized Gson build(boolean pretty) {
        GsonBuilder builder = new GsonBuilder().registerTypeAdapterFactory(new PolyJSONAdapterFactory());
        for (Map.Entry<Type, Object> e : adapters.entrySet()) {
            builder.registerTypeAdapter(e.getKey(), e.getValue());
        }
        if (pretty) {
            builder.setPrettyPrinting();
        }
        return builder.create();
    }

    public static synchronized void registerAdapter(Type type, Object adapter) {
        adapters.put(type, adapter);
        gson = build(false);
        prettyGson = build(true);
    }

    public static Gson gson() {
        return gson;
    }

    public static String json(Object o) {
        return gson.toJson(o);
    }

    public static String pretty(Object o) {
        return prettyGson.toJson(o);
    }

    public static String prettyLog(Object o) {
        return prettyGson.toJson(o);
    }

    public static <T> T parse(String s, Class<T> clazz) {
        return gson.fromJson(s, clazz);
    }

    public static <T> T parse(String s, Type type) {
        return gson.fromJson(s, type);
    }

    public static <T> T parse(String s, TypeToken<T> typeToken) {
        return gson.fromJson(s, typeToken.getType());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T o) {
        if (o == null) {
            return null;
        }
        return (T) gson.fromJson(gson.toJsonTree(o), o.getClass());
    }
}

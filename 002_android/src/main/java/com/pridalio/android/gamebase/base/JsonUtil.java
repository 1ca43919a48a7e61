package com.pridalio.android.gamebase.base;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON conversions: org.json trees to and from maps, and objects to and from JSON text by their
 * fields (Gson).
 */
public final class JsonUtil {
    static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    /**
     * Parses a JSON object text into a map whose nested objects are maps and arrays are lists.
     */
    public static Map<String, Object> toMap(String json) throws JSONException {
        return toMap(new JSONObject(json));
    }

    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJsonValue(json.get(key)));
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJsonValue(array.get(i)));
        }
        return list;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * The map as a JSON object; nested maps and collections become objects and arrays.
     */
    @Nullable
    public static JSONObject toJSONObject(@Nullable Map<String, ?> map) {
        return map == null ? null : new JSONObject(map);
    }

    @Nullable
    public static String toJSONString(@Nullable Map<String, ?> map) throws JSONException {
        return map == null ? null : toJSONObject(map).toString();
    }

    public static <T> T fromJson(@Nullable String json, Class<T> type) {
        return json == null ? null : GSON.fromJson(json, type);
    }

    public static String toJson(@Nullable Object value) {
        return GSON.toJson(value);
    }
}

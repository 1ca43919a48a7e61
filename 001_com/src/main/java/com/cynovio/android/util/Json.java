package com.cynovio.android.util;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helper utility class.
 */
public class Json {
    /**
     * Holds either a JSONObject or a JSONArray; each accessor below casts to the one it expects.
     */
    private final Object jsonData;

    /**
     * Creates a JSON utility object.
     */
    public Json() {
        this.jsonData = new JSONObject();
    }

    /**
     * Creates a JSON utility object with {@link JSONObject}.
     *
     * @param jsonObject {@link JSONObject}
     */
    public Json(@NonNull JSONObject jsonObject) {
        this.jsonData = jsonObject;
    }

    /**
     * Creates a JSON utility object with {@link JSONArray}.
     *
     * @param jsonArray {@link JSONArray}
     */
    public Json(@NonNull JSONArray jsonArray) {
        this.jsonData = jsonArray;
    }

    /**
     * Creates a JSON utility object with {@link Map} object.
     *
     * @param map {@link Map}
     * @throws JSONException If failed to parse map object.
     */
    public Json(@NonNull Map<String, Object> map) throws JSONException {
        this(mapToJsonObject(map));
    }

    /**
     * Creates a JSON utility object with {@link Collection} object.
     *
     * @param list {@link Collection}
     * @throws JSONException If failed to parse collection object.
     */
    public Json(@NonNull Collection<?> list) throws JSONException {
        this(collectionToJsonArray(list));
    }

    /**
     * Creates a JSON utility object with JSON string.
     *
     * @param jsonString JSON string.
     * @throws JSONException If failed to parse JSON string.
     */
    public Json(@NonNull String jsonString) throws JSONException {
        // The string must hold a JSON object; an array string such as "[1,2]" fails here with
        // JSONException.
        this.jsonData = new JSONObject(jsonString);
    }

    private static JSONObject mapToJsonObject(@NonNull Map<String, Object> map) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (String key : map.keySet()) {
            // Under org.json, putting a null value removes the key instead of storing it, so null
            // map entries are absent from the result.
            jsonObject.put(key, wrapJsonValue(map.get(key)));
        }
        return jsonObject;
    }

    private static JSONArray collectionToJsonArray(@NonNull Collection<?> list) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Object object : list) {
            jsonArray.put(wrapJsonValue(object));
        }
        return jsonArray;
    }

    private static Object wrapJsonValue(Object object) throws JSONException {
        // Nested values are converted only when they are a Map or a List; any other value, a Set
        // included, is stored as it is.
        if (object instanceof Map) {
            return mapToJsonObject((Map<String, Object>) object);
        } else if (object instanceof List) {
            return collectionToJsonArray((List<?>) object);
        } else {
            return object;
        }
    }

    private static Map<String, Object> jsonObjectToMap(JSONObject jsonObject) throws JSONException {
        // Key order from the JSON object is not kept in the returned map.
        Map<String, Object> map = new HashMap<>();
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            // Keys are taken as strings.
            String key = (String) iterator.next();
            map.put(key, unwrapJsonValue(jsonObject.get(key)));
        }
        return map;
    }

    private static List<Object> jsonArrayToList(JSONArray jsonArray) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            list.add(unwrapJsonValue(jsonArray.get(i)));
        }
        return list;
    }

    private static Object unwrapJsonValue(Object object) throws JSONException {
        // The JSON null sentinel becomes Java null, so callers never see JSONObject.NULL in a
        // returned map or list.
        if (object == JSONObject.NULL) {
            return null;
        }

        if (object instanceof JSONObject) {
            return jsonObjectToMap((JSONObject) object);
        } else if (object instanceof JSONArray) {
            return jsonArrayToList((JSONArray) object);
        } else {
            return object;
        }
    }

    /**
     * Gets this data as {@link JSONObject}.
     *
     * @return {@link JSONObject}
     */
    public JSONObject toJsonObject() {
        // Throws ClassCastException when this holds a JSONArray.
        return (JSONObject) jsonData;
    }

    /**
     * Gets this data as {@link JSONArray}.
     *
     * @return {@link JSONArray}
     */
    public JSONArray toJsonArray() {
        // Throws ClassCastException when this holds a JSONObject.
        return (JSONArray) jsonData;
    }

    /**
     * Gets this data as {@link Map} object.
     *
     * @return this data as {@link Map} object.
     * @throws JSONException If failed to parse data as {@link Map} object.
     */
    public Map<String, Object> toMap() throws JSONException {
        // Only valid for object data; array data fails the cast with ClassCastException, not
        // JSONException.
        return jsonObjectToMap((JSONObject) jsonData);
    }

    /**
     * Gets this data as {@link List} object.
     *
     * @return this data as {@link List} object.
     * @throws JSONException If failed to parse data as {@link List} object.
     */
    public List<Object> toList() throws JSONException {
        return jsonArrayToList((JSONArray) jsonData);
    }

    /**
     * Gets the JSON string formatted with indentations of this data.
     *
     * @return JSON string formatted with indentations.
     */
    public String toJsonPrettyString() {
        try {
            if (jsonData instanceof JSONObject) {
                // Indents each nesting level by two spaces.
                return ((JSONObject) jsonData).toString(2);
            } else if (jsonData instanceof JSONArray) {
                return ((JSONArray) jsonData).toString(2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also the fallback when pretty printing throws, giving the compact form.
        return jsonData.toString();
    }

    @Override
    public String toString() {
        return jsonData.toString();
    }
}

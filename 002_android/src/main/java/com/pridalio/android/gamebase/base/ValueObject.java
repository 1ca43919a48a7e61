package com.pridalio.android.gamebase.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;

/**
 * A value that reads from and writes to JSON by its fields.
 */
public class ValueObject {

    public String toJsonString() {
        return JsonUtil.GSON.toJson(this);
    }

    /**
     * @return the value that the JSON describes, or null when the text is null or not of that form.
     */
    public static <T> T fromJson(@Nullable String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return JsonUtil.GSON.fromJson(json, type);
        } catch (JsonParseException | ClassCastException e) {
            return null;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return toJsonString();
    }
}

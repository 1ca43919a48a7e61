/*
 * Static helpers that turn HTTP responses and JSON values into readable text, pretty-printing JSON
 * where they can.
 */
package com.cynovio.android.push.util;

import androidx.annotation.Nullable;

import com.cynovio.android.http.HttpResponse;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ToStringUtils {
    private ToStringUtils() {
    }

    public static String httpErrorMessage(HttpResponse response) {
        String body = response.getBody();
        if (body == null) {
            body = "(empty)";
        }

        // A null body shows as (empty), so code 404 with message Not Found gives "(404) Not Found"
        // and then "(empty)" on the next line.
        return String.format(Locale.getDefault(), "(%d) %s\n%s", response.getCode(), response.getMessage(), body);
    }

    public static String toString(@Nullable JSONObject jsonObject) {
        try {
            return jsonObject == null ? JSONObject.NULL.toString() : jsonObject.toString(2);
        } catch (JSONException e) {
            // If indenting throws, this falls back to the compact single-line form.
            return jsonObject.toString();
        }
    }

    public static Object nestedToString(@Nullable Object object) {
        if (object == null) {
            return JSONObject.NULL.toString();
        }

        try {
            // Returns a JSONObject when the text parses as JSON, and the raw string otherwise.
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            return object.toString();
        }
    }
}

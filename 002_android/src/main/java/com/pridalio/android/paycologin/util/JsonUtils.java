/*
 * Turns a JSON object text into a Hashtable of its members.
 */
package com.pridalio.android.paycologin.util;

import com.pridalio.android.paycologin.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Hashtable;
import java.util.Iterator;

public class JsonUtils {
    private static final String TAG = JsonUtils.class.getSimpleName();

    /** The object's members without the null ones; empty for a blank or malformed text. */
    public static Hashtable<String, Object> makeHashtableByJsonStr(String json) {
        // Values are stored as org.json returns them, so nested objects stay JSONObject and arrays
        // stay JSONArray.
        Hashtable<String, Object> table = new Hashtable<>();
        if (StringUtils.isBlank(json)) {
            return table;
        }
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!object.isNull(key)) {
                    table.put(key, object.get(key));
                }
            }
        } catch (JSONException e) {
            // Malformed text is logged in full, and the table comes back empty because the
            // constructor throws before any member is added.
            Logger.e(TAG, "Not a JSON object: " + json, e);
        }
        return table;
    }
}

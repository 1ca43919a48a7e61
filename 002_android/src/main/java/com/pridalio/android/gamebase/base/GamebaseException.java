/*
 * Carries an SDK error as a domain, a code, a message, an optional cause and a mutable map of
 * extras. toJsonString gives the structured form, and toString is the plain fallback. The JSON is
 * built step by step so that extras and cause appear only when present.
 */
package com.pridalio.android.gamebase.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * An error of the SDK: the domain (the API or module where it arose), the code from
 * {@link GamebaseError}, the message and the extras that the server or a module attached.
 */
public class GamebaseException extends Exception {
    private final String domain;
    private final int code;
    /**
     * Starts empty and changes in place through putExtra; getExtras returns this same map, so
     * edits made through it change the exception too.
     */
    private final Map<String, Object> extras = new HashMap<>();

    public GamebaseException(String domain, int code, String message) {
        this(domain, code, message, null);
    }

    public GamebaseException(String domain, int code, String message, @Nullable Throwable cause) {
        super(message, cause);
        this.domain = domain;
        this.code = code;
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    @Nullable
    public Object getExtra(String key) {
        return extras.get(key);
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public String toJsonString() {
        try {
            JSONObject json = new JSONObject()
                    .put("domain", domain)
                    .put("code", code)
                    .put("message", getMessage());
            if (!extras.isEmpty()) {
                json.put("extras", JsonUtil.toJSONObject(extras));
            }
            if (getCause() != null) {
                // The cause is written as its string form, not as nested JSON.
                json.put("cause", String.valueOf(getCause()));
            }
            return json.toString();
        } catch (JSONException e) {
            // If the JSON cannot be built, the plain toString text is returned, so callers still
            // get text and no exception.
            return toString();
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "GamebaseException{domain=" + domain + ", code=" + code + ", message="
                + getMessage() + (extras.isEmpty() ? "" : ", extras=" + extras)
                + (getCause() == null ? "" : ", cause=" + getCause()) + "}";
    }
}

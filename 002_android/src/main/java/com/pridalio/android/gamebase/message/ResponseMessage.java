/*
 * Parses one server frame once and answers header questions from it. A frame without a header
 * object gets an empty one, so every header getter returns its default: not successful, result
 * code 0, and null for the text fields. getError turns an unsuccessful header into a client error
 * through GamebaseError.
 */
package com.pridalio.android.gamebase.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A frame from the game server: {"header":{"transactionId","isSuccessful","resultCode",
 * "resultMessage"} or {"serverPush":{"type"}}, ...body}.
 */
public class ResponseMessage {
    private final JSONObject json;
    private final JSONObject header;

    /**
     * Throws JSONException when the text is not a JSON object, so callers must handle frames that
     * cannot be parsed.
     */
    public ResponseMessage(@NonNull String text) throws JSONException {
        json = new JSONObject(text);
        JSONObject h = json.optJSONObject("header");
        header = h != null ? h : new JSONObject();
    }

    public boolean isServerPush() {
        // True whenever the header has a serverPush key, whatever its value.
        return header.has("serverPush");
    }

    @Nullable
    public String getServerPushType() {
        JSONObject push = header.optJSONObject("serverPush");
        return push != null ? push.optString("type", null) : null;
    }

    @Nullable
    public String getTransactionId() {
        return header.optString("transactionId", null);
    }

    public boolean isSuccessful() {
        return header.optBoolean("isSuccessful");
    }

    public int getResultCode() {
        return header.optInt("resultCode");
    }

    @Nullable
    public String getResultMessage() {
        return header.optString("resultMessage", null);
    }

    @NonNull
    public JSONObject getJson() {
        return json;
    }

    /**
     * @return null when the server answered success, else the client error for the server's code.
     */
    @Nullable
    public GamebaseException getError(@NonNull String domain, @NonNull String apiName) {
        if (isSuccessful()) {
            return null;
        }
        // The client code is derived from the server code and the API name. The appended message
        // keeps the raw server values, e.g. code 42 with message "denied" gives "server code 42:
        // denied".
        int code = GamebaseError.newClientErrorCode(getResultCode(), apiName);
        return GamebaseError.newErrorWithAppendMessage(domain, code,
                "server code " + getResultCode() + ": " + getResultMessage());
    }

    @NonNull
    @Override
    public String toString() {
        return json.toString();
    }
}

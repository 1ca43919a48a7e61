package com.pridalio.android.paycologin.model.user;

import org.json.JSONObject;

/**
 * Answer of the one-time code exchange; returnCode "430" asks for the terms agreement first.
 */
public class TokenResponse {
    private final JSONObject json;

    public TokenResponse(JSONObject json) {
        this.json = json;
    }

    public boolean isSuccess() {
        return json.optBoolean("isSuccess");
    }

    public String getReturnCode() {
        return json.optString("returnCode");
    }

    public Token getToken() {
        JSONObject token = json.optJSONObject("token");
        return token == null ? null : new Token(token);
    }
}

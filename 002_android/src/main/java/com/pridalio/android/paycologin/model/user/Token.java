package com.pridalio.android.paycologin.model.user;

import org.json.JSONObject;

/**
 * Tokens from the token endpoint or the one-time code exchange; a field that is absent reads "".
 */
public class Token {
    private final JSONObject json;

    public Token(JSONObject json) {
        this.json = json;
    }

    public String getAccessToken() {
        return json.optString("access_token");
    }

    /** Seconds. */
    public long getExpiresIn() {
        return json.optLong("expires_in");
    }

    public String getDisplayId() {
        return json.optString("display_id");
    }

    public String getRefreshToken() {
        return json.optString("refresh_token");
    }

    /** The terms page's key for a third-party service. */
    public String getProvisionToken() {
        return json.optString("provision_token");
    }

    /** The terms page's key for a first-party service. */
    public String getTermsToken() {
        return json.optString("terms_token");
    }
}

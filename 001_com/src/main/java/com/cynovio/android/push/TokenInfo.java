/*
 * Holds the push server's record of one token, read once from JSON by from and unchanged
 * afterwards. The token and agreement are required, while the user id and language may be null.
 */
package com.cynovio.android.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A token as the push server holds it: the token, its user, agreement and language.
 */
public class TokenInfo {
    @NonNull
    private final String token;
    @Nullable
    private final String userId;
    @NonNull
    private final CynoVioPushAgreement agreement;
    @Nullable
    private final String language;

    /**
     * The constructor is private, so from is the only way to build one.
     */
    private TokenInfo(@NonNull String token, @Nullable String userId,
                      @NonNull CynoVioPushAgreement agreement, @Nullable String language) {
        this.token = token;
        this.userId = userId;
        this.agreement = agreement;
        this.language = language;
    }

    /**
     * Reads the push server's token record.
     */
    @NonNull
    public static TokenInfo from(@NonNull JSONObject json) throws JSONException {
        // getString throws JSONException when "token" is missing, and getJSONObject does the same
        // for a missing or non-object "agreement". For "userId" and "language", both an absent key
        // and a JSON null become Java null, because isNull is true in either case.
        return new TokenInfo(json.getString("token"),
                json.isNull("userId") ? null : json.getString("userId"),
                CynoVioPushAgreement.from(json.getJSONObject("agreement")),
                json.isNull("language") ? null : json.getString("language"));
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    @NonNull
    public CynoVioPushAgreement getAgreement() {
        return agreement;
    }

    @Nullable
    public String getLanguage() {
        return language;
    }

    @NonNull
    @Override
    public String toString() {
        return "TokenInfo{token='" + token + "', userId='" + userId + "', agreement=" + agreement
                + ", language='" + language + "'}";
    }
}

/*
 * Holds a login's tokens and extra info, filled in through the Builder. The Builder writes into
 * one instance made up front, and build returns that instance, so later setter calls still change
 * it. Unset fields stay null, and expiresIn stays 0.
 */
package com.pridalio.android.paycologin;

import java.util.Hashtable;

/**
 * Tokens of a finished login, with the service's extra info.
 */
public class PaycoLoginExtraResult {
    private Hashtable<String, Object> extraInfo;
    private String accessToken;
    private long expiresIn;
    private String refreshToken;

    public Hashtable<String, Object> getExtraInfo() {
        return extraInfo;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** Lifetime of the access token in seconds. */
    public long getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Each setter returns the same Builder so calls can chain; setting a field twice keeps the
     * last value.
     */
    public static class Builder {
        private final PaycoLoginExtraResult result = new PaycoLoginExtraResult();

        public Builder setExtraInfo(Hashtable<String, Object> extraInfo) {
            result.extraInfo = extraInfo;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            result.accessToken = accessToken;
            return this;
        }

        public Builder setExpiresIn(long expiresIn) {
            result.expiresIn = expiresIn;
            return this;
        }

        public Builder setRefreshToken(String refreshToken) {
            result.refreshToken = refreshToken;
            return this;
        }

        public PaycoLoginExtraResult build() {
            return result;
        }
    }
}

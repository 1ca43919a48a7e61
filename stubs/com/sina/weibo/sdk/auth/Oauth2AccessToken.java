package com.sina.weibo.sdk.auth;

/**
 * Stand-in for the Weibo SDK's Oauth2AccessToken: what an authorization gives.
 */
public class Oauth2AccessToken {
    private final String accessToken;
    private final String refreshToken;
    private final String uid;

    public Oauth2AccessToken(String accessToken, String refreshToken, String uid) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.uid = uid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUid() {
        return uid;
    }
}

/*
 * Builds every server address from one static base URL, which setBaseUrl must set before any
 * getter runs. With no base URL set, the addresses start with the text "null". The login and join
 * pages share one builder that adds the OAuth authorization-code query.
 */
package com.pridalio.android.paycologin.env;

import android.net.Uri;

/**
 * Addresses of the login pages, the token endpoint and the member API, all under one base URL.
 */
public class UrlManager {
    /**
     * Package-private so that UrlMakeHelper can build the terms page address from it too.
     */
    static String baseUrl;

    /** The servers' base URL, without a trailing slash; set before login. */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static Uri getAuthLoginUrl(String serviceProviderCode, String clientId, String redirectUri,
                                      String mobileYn, String lang, String state) {
        return getAuthPageUrl("/oauth/login", serviceProviderCode, clientId, redirectUri, mobileYn, lang, state);
    }

    public static Uri getAuthJoinUrl(String serviceProviderCode, String clientId, String redirectUri,
                                     String mobileYn, String lang, String state) {
        return getAuthPageUrl("/oauth/join", serviceProviderCode, clientId, redirectUri, mobileYn, lang, state);
    }

    public static String getAuthTokenUrl() {
        return baseUrl + "/oauth/token";
    }

    public static String getApiGatewayBaseUrl() {
        return baseUrl + "/api";
    }

    private static Uri getAuthPageUrl(String path, String serviceProviderCode, String clientId, String redirectUri,
                                      String mobileYn, String lang, String state) {
        return Uri.parse(baseUrl + path).buildUpon()
                .appendQueryParameter("serviceProviderCode", serviceProviderCode)
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("mobileYn", mobileYn)
                .appendQueryParameter("locale", lang)
                .appendQueryParameter("state", state)
                .build();
    }
}

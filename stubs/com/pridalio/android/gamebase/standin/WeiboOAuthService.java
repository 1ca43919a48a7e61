package com.pridalio.android.gamebase.standin;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Weibo's sign-in service. The Weibo SDK stand-in asks it for the account the user
 * signs in with (the one it is told, or a cancel or failure); on loopback it serves the OAuth API
 * that the Weibo adapter calls through the IdP setting {@code additional.oauthApiUrl}:
 * {@code POST oauth2/access_token} (refresh grant) and {@code POST oauth2/revokeoauth2}.
 * The game server stand-in checks Weibo credentials with {@link #uidOf}.
 */
public final class WeiboOAuthService extends LoopbackService {
    private static final WeiboOAuthService INSTANCE = new WeiboOAuthService();

    private static volatile String nextUid;
    private static volatile String nextError;

    /** access token → uid */
    private static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** refresh token → uid */
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    public static String apiUrl() {
        return INSTANCE.baseUrl() + "/oauth2/";
    }

    /** The next authorization signs in as this Weibo user. */
    public static void signInNextAs(String uid) {
        nextUid = uid;
        nextError = null;
    }

    /** The next authorization is cancelled by the user. */
    public static void cancelNext() {
        nextUid = null;
        nextError = null;
    }

    /** The next authorization fails with this message. */
    public static void failNext(String message) {
        nextUid = null;
        nextError = message;
    }

    /**
     * @return a token for the told account, null when the user cancels, or the failure message
     */
    public static Object authorize() {
        if (nextUid == null) {
            return nextError;
        }
        return new Oauth2AccessToken(issue(nextUid), newRefreshToken(nextUid), nextUid);
    }

    private static String issue(String uid) {
        String token = "wb-at-" + UUID.randomUUID();
        accessTokens.put(token, uid);
        return token;
    }

    private static String newRefreshToken(String uid) {
        String token = "wb-rt-" + UUID.randomUUID();
        refreshTokens.put(token, uid);
        return token;
    }

    /**
     * @return the Weibo user of a valid access token, else null
     */
    public static String uidOf(String accessToken) {
        return accessToken == null ? null : accessTokens.get(accessToken);
    }

    public static boolean hasValidToken(String uid) {
        return accessTokens.containsValue(uid);
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        if (path.endsWith("/oauth2/access_token") && "refresh_token".equals(params.get("grant_type"))) {
            String uid = refreshTokens.get(params.get("refresh_token"));
            if (uid == null) {
                respond(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
            respond(exchange, 200, "application/json",
                    "{\"access_token\":\"" + issue(uid) + "\",\"expires_in\":86400,\"uid\":\"" + uid + "\"}");
        } else if (path.endsWith("/oauth2/revokeoauth2")) {
            boolean revoked = accessTokens.remove(String.valueOf(params.get("access_token"))) != null;
            respond(exchange, revoked ? 200 : 400, "application/json",
                    revoked ? "{\"result\":\"true\"}" : "{\"error\":\"invalid_access_token\"}");
        } else {
            respond(exchange, 404, "application/json", "{\"error\":\"not found\"}");
        }
    }
}

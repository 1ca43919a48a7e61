package com.pridalio.android.gamebase.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Twitter's OAuth 1.0a service on loopback, reached through the IdP setting
 * {@code additional.oauthApiUrl}: {@code POST oauth/request_token}, the authorize page
 * {@code oauth/authorize} (a sign-in form whose post redirects to the app's callback with
 * oauth_verifier) and {@code POST oauth/access_token}. OAuth parameters come in the Authorization
 * header. The game server stand-in checks Twitter credentials with {@link #userIdOf}.
 */
public final class TwitterOAuthService extends LoopbackService {
    private static final TwitterOAuthService INSTANCE = new TwitterOAuthService();

    /** request token → {callback, secret, verifier, screen name} */
    private static final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
    /** access token → user id */
    private static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> userIds = new ConcurrentHashMap<>();

    public static String apiUrl() {
        return INSTANCE.baseUrl() + "/";
    }

    /**
     * What the authorize page does when the user signs in: the URL it redirects to.
     */
    public static String approve(String requestToken, String screenName) {
        String[] request = requestTokens.get(requestToken);
        if (request == null) {
            throw new IllegalArgumentException("unknown request token " + requestToken);
        }
        request[2] = "v-" + UUID.randomUUID();
        request[3] = screenName;
        return request[0] + (request[0].contains("?") ? "&" : "?")
                + "oauth_token=" + encode(requestToken) + "&oauth_verifier=" + encode(request[2]);
    }

    /**
     * @return the Twitter user id of a valid access token, else null
     */
    public static String userIdOf(String accessToken) {
        return accessToken == null ? null : accessTokens.get(accessToken);
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("OAuth ")) {
            for (String part : authorization.substring(6).split(",\\s*")) {
                String[] keyValue = part.split("=", 2);
                params.putAll(parseForm(keyValue[0] + "=" + keyValue[1].replace("\"", "")));
            }
        }
        if (path.endsWith("/oauth/request_token") && params.containsKey("oauth_consumer_key")) {
            String token = "rt-" + UUID.randomUUID();
            String secret = "rs-" + UUID.randomUUID();
            requestTokens.put(token, new String[]{params.getOrDefault("oauth_callback", "oob"), secret, null, null});
            respond(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        } else if (path.endsWith("/oauth/authorize") && params.containsKey("user")) {
            String location = approve(params.get("oauth_token"), params.get("user"));
            if (location.startsWith("oob")) {
                respond(exchange, 200, "text/html", "<html><body><div id='oauth_pin'><p><kbd><code>"
                        + parseForm(location.substring(4)).get("oauth_verifier") + "</code></kbd></p></div></body></html>");
            } else {
                redirect(exchange, location);
            }
        } else if (path.endsWith("/oauth/authorize")) {
            respond(exchange, 200, "text/html", form("Sign in to Twitter", "authorize", "oauth_token", params.get("oauth_token")));
        } else if (path.endsWith("/oauth/access_token")) {
            String[] request = requestTokens.get(String.valueOf(params.get("oauth_token")));
            if (request == null || request[2] == null || !request[2].equals(params.get("oauth_verifier"))) {
                respond(exchange, 401, "text/plain", "Invalid request token or verifier");
                return;
            }
            requestTokens.remove(params.get("oauth_token"));
            String userId = userIds.computeIfAbsent(request[3], name -> String.valueOf(1000 + userIds.size()));
            String token = userId + "-" + UUID.randomUUID();
            accessTokens.put(token, userId);
            respond(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=as-" + UUID.randomUUID()
                    + "&user_id=" + userId + "&screen_name=" + encode(request[3]));
        } else {
            respond(exchange, 404, "text/plain", "not found");
        }
    }
}

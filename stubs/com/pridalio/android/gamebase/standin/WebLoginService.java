package com.pridalio.android.gamebase.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the member web login service on loopback: {@code GET login} shows a sign-in form;
 * signing in redirects to {@link #CALLBACK_URL} (the IdP setting {@code additional.serviceCallbackUrl})
 * with a one-time session, an access token and an auth code. The game server stand-in checks the
 * credential with {@link #userOf}.
 */
public final class WebLoginService extends LoopbackService {
    public static final String CALLBACK_URL = "gamebase://memberWebLoginCallback";
    private static final WebLoginService INSTANCE = new WebLoginService();

    /** access token or session → member */
    private static final Map<String, String> grants = new ConcurrentHashMap<>();

    public static String loginUrl() {
        return INSTANCE.baseUrl() + "/login";
    }

    /**
     * What the login page does when the member signs in: the URL it redirects to.
     */
    public static String signIn(String member) {
        String session = "s-" + UUID.randomUUID();
        String token = "t-" + UUID.randomUUID();
        grants.put(session, member);
        grants.put(token, member);
        return CALLBACK_URL + "?session=" + session + "&token=" + token + "&code=c-" + UUID.randomUUID();
    }

    /**
     * @return the member of a valid access token or session, else null
     */
    public static String userOf(String tokenOrSession) {
        return tokenOrSession == null ? null : grants.get(tokenOrSession);
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        if (!path.endsWith("/login")) {
            respond(exchange, 404, "text/plain", "not found");
        } else if (params.containsKey("user")) {
            redirect(exchange, signIn(params.get("user")));
        } else {
            respond(exchange, 200, "text/html", form("Member login", "login", "service", "gamebase"));
        }
    }
}

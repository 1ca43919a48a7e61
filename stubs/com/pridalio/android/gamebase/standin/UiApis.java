package com.pridalio.android.gamebase.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game server stand-in's terms, image notice and short-term ticket APIs: tos/queryTerms,
 * tos/updateTerms, imageNotice/getImageNotices, ticket/issueShortTermsTicket. Launching's app info
 * gets the terms and customer-service page URLs; {@link UiPages} serves those pages and the
 * notices' pages.
 */
final class UiApis {
    final GameServerState state;
    /** user id → (termsContentSeq → agreed) */
    private final Map<String, Map<Integer, Boolean>> agreements = new ConcurrentHashMap<>();
    /** ticket → user id */
    final Map<String, String> tickets = new ConcurrentHashMap<>();
    private final UiPages pages = new UiPages(this);

    private UiApis(GameServerState state) {
        this.state = state;
    }

    static void register(GameServer server) {
        UiApis apis;
        try {
            apis = new UiApis(server.state);
            server.state.app.put("termsUrl", apis.pages.baseUrl() + "/terms")
                    .put("showTermsFlag", true)
                    .put("csUrl", apis.pages.baseUrl() + "/contact");
            // Two notices of different sizes, one opening a URL, one a custom scheme.
            server.state.imageNotices.add(new JSONObject().put("imageNoticeId", 101).put("path", "/notice/101").put("clickType", "openUrl")
                    .put("clickScheme", UiPages.encode(apis.pages.baseUrl() + "/event/101"))
                    .put("imageInfo", new JSONObject().put("width", 600).put("height", 800)));
            server.state.imageNotices.add(new JSONObject().put("imageNoticeId", 102).put("path", "/notice/102").put("clickType", "custom")
                    .put("clickScheme", UiPages.encode("mygame://reward?item=102"))
                    .put("imageInfo", new JSONObject().put("width", 800).put("height", 600)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.register("tos", "queryTerms", apis::queryTerms);
        server.register("tos", "updateTerms", apis::updateTerms);
        server.register("imageNotice", "getImageNotices", request -> new JSONObject().put("imageNoticeInfo", apis.imageNotices()));
        server.register("ticket", "issueShortTermsTicket", request -> {
            String ticket = UUID.randomUUID().toString();
            apis.tickets.put(ticket, apis.user(request));
            return new JSONObject().put("ticket", ticket);
        });
    }

    /** The user of the request's access token, who must be the user it names. */
    private String user(GameServer.Request request) throws GameServer.Failure {
        String userId = state.tokens.get(String.valueOf(request.accessToken()));
        if (userId == null || !userId.equals(request.parameters.optString("userId"))) {
            throw new GameServer.Failure(-4010204, "Invalid member");
        }
        return userId;
    }

    private JSONObject queryTerms(GameServer.Request request) throws JSONException {
        Map<Integer, Boolean> agreed = agreements.get(request.parameters.optString("userId"));
        JSONObject answer = new JSONObject(state.terms.toString());
        JSONArray contents = answer.getJSONArray("contents");
        for (int i = 0; i < contents.length(); i++) {
            JSONObject content = contents.getJSONObject(i);
            content.put("agreed", agreed != null && agreed.getOrDefault(content.getInt("termsContentSeq"), false));
        }
        return new JSONObject().put("terms", answer);
    }

    private JSONObject updateTerms(GameServer.Request request) throws GameServer.Failure, JSONException {
        String userId = user(request);
        if (request.parameters.optInt("termsSeq") != state.terms.getInt("termsSeq")) {
            throw new GameServer.Failure(-4001106, "Unregistered terms seq");
        }
        JSONArray contents = request.payload.optJSONArray("contents");
        Map<Integer, Boolean> agreed = agreements.computeIfAbsent(userId, id -> new ConcurrentHashMap<>());
        for (int i = 0; contents != null && i < contents.length(); i++) {
            agreed.put(contents.getJSONObject(i).getInt("termsContentSeq"), contents.getJSONObject(i).getBoolean("agreed"));
        }
        return new JSONObject();
    }

    private JSONObject imageNotices() throws JSONException {
        return new JSONObject().put("domain", pages.baseUrl()).put("footerHeight", 48)
                .put("pageList", new JSONArray(state.imageNotices));
    }
}

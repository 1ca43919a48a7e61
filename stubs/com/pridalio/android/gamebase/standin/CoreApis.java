package com.pridalio.android.gamebase.standin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game server stand-in's launching and session APIs, and the kickout push.
 */
final class CoreApis {
    private CoreApis() {
    }

    static void register(GameServer server) {
        GameServerState state = server.state;
        server.register("launching", "getLaunching", request -> {
            checkApp(request);
            JSONObject launching = new JSONObject()
                    .put("status", status(state))
                    .put("app", state.app)
                    .put("tcgbClient", state.tcgbClient);
            long now = System.currentTimeMillis();
            if (state.launchingStatusCode == 303 || state.launchingStatusCode == 304) {
                launching.put("maintenance", new JSONObject(state.maintenance.toString())
                        .put("localBeginDate", now).put("localEndDate", now + 3600_000L));
            }
            return new JSONObject().put("launching", launching).put("tcProduct", state.tcProduct);
        });
        server.register("launching", "getLaunchingStatus", request -> {
            checkApp(request);
            return new JSONObject().put("launching", new JSONObject().put("status", status(state)));
        });
        server.register("session", "heartbeat", request -> {
            String userId = state.tokens.get(String.valueOf(request.accessToken()));
            if (userId == null || !userId.equals(request.parameters.optString("userId"))) {
                throw new GameServer.Failure(-4010204, "Invalid member");
            }
            if (state.bans.containsKey(userId)) {
                throw new GameServer.Failure(-4010205, "Banned member");
            }
            state.heartbeats.merge(userId, 1, Integer::sum);
            return new JSONObject();
        });
    }

    private static void checkApp(GameServer.Request request) throws GameServer.Failure {
        if (request.frame.optString("appId").isEmpty()) {
            throw new GameServer.Failure(-4040302, "Unregistered app");
        }
    }

    private static JSONObject status(GameServerState state) throws JSONException {
        return new JSONObject().put("code", state.launchingStatusCode).put("message", state.launchingStatusMessage);
    }
}

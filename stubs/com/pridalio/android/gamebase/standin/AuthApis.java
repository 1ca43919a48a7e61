package com.pridalio.android.gamebase.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game server stand-in's auth APIs (product "auth"): idPLogin, tokenLogin, logout, withdraw,
 * addMapping, addMappingForcibly, removeMapping, queryTransferAccount, issueTransferAccount,
 * renewTransferAccount, transferAccount, requestTemporaryWithdrawal, cancelTemporaryWithdrawal.
 * IdP credentials are checked with the sign-in stand-ins: guest (the device key), weibo, twitter
 * member (the web login) and payco (the login library's member API). A banned member's login fails with its ban in the answer.
 */
final class AuthApis {
    private static final long DAY_MS = 24 * 3600_000L;

    private final GameServerState state;
    /** "idPCode:authKey" → user id */
    private final Map<String, String> mappings = new ConcurrentHashMap<>();
    /** access token → IdP the token logged in with */
    private final Map<String, String> tokenIdPs = new ConcurrentHashMap<>();
    /** user id → end of the grace period */
    private final Map<String, Long> temporaryWithdrawals = new ConcurrentHashMap<>();
    /** transfer account id → {password, user id, expiration, used} */
    private final Map<String, String[]> transferAccounts = new ConcurrentHashMap<>();
    /** forcing mapping key → ticket (with the IdP account's authKey and "used") */
    private final Map<String, JSONObject> tickets = new ConcurrentHashMap<>();

    private AuthApis(GameServerState state) {
        this.state = state;
    }

    static void register(GameServer server) {
        AuthApis apis = new AuthApis(server.state);
        server.register("auth", "idPLogin", apis::idPLogin);
        server.register("auth", "tokenLogin", apis::tokenLogin);
        server.register("auth", "logout", request -> {
            String token = request.accessToken();
            apis.user(request, -4000404);
            apis.state.tokens.remove(token);
            apis.tokenIdPs.remove(token);
            return new JSONObject();
        });
        server.register("auth", "withdraw", request -> {
            apis.delete(apis.user(request, -4100401));
            return new JSONObject();
        });
        server.register("auth", "addMapping", apis::addMapping);
        server.register("auth", "addMappingForcibly", apis::addMappingForcibly);
        server.register("auth", "removeMapping", apis::removeMapping);
        server.register("auth", "queryTransferAccount", request -> {
            String[] account = apis.transferAccountOf(apis.user(request, -4010203));
            if (account == null) {
                throw new GameServer.Failure(-4040403, "Transfer account not issued");
            }
            return new JSONObject().put("id", account[4]).put("expirationDate", Long.parseLong(account[2]));
        });
        server.register("auth", "issueTransferAccount", request -> {
            String userId = apis.user(request, -4010203);
            if (apis.transferAccountOf(userId) != null) {
                throw new GameServer.Failure(-4000925, "Transfer account already issued");
            }
            return apis.issueTransferAccount(userId, random(8).toUpperCase(), random(12));
        });
        server.register("auth", "renewTransferAccount", request -> {
            String userId = apis.user(request, -4010203);
            String[] account = apis.transferAccountOf(userId);
            if (account == null) {
                throw new GameServer.Failure(-4040403, "Transfer account not issued");
            }
            String id = request.payload.isNull("id") ? account[4] : request.payload.getString("id");
            if (!id.equals(account[4]) && apis.transferAccounts.containsKey(id)) {
                throw new GameServer.Failure(-4000925, "Transfer account id in use");
            }
            apis.transferAccounts.remove(account[4]);
            return apis.issueTransferAccount(userId, id, request.payload.getString("password"));
        });
        server.register("auth", "transferAccount", apis::transferAccount);
        server.register("auth", "requestTemporaryWithdrawal", request -> {
            String userId = apis.user(request, -4010203);
            if (apis.temporaryWithdrawals.containsKey(userId)) {
                throw new GameServer.Failure(-4130404, "Temporary withdrawal already requested");
            }
            long gracePeriodDate = System.currentTimeMillis() + 7 * DAY_MS;
            apis.temporaryWithdrawals.put(userId, gracePeriodDate);
            return new JSONObject().put("gracePeriodDate", gracePeriodDate);
        });
        server.register("auth", "cancelTemporaryWithdrawal", request -> {
            if (apis.temporaryWithdrawals.remove(apis.user(request, -4010203)) == null) {
                throw new GameServer.Failure(-4130402, "No temporary withdrawal");
            }
            return new JSONObject();
        });
    }

    private JSONObject idPLogin(GameServer.Request request) throws GameServer.Failure, JSONException {
        String idPCode = request.payload.optString("idPCode");
        String authKey = authKey(idPCode, request.payload.optJSONObject("credential"));
        if (authKey == null) {
            throw new GameServer.Failure(-4000404, "IdP login failed: invalid credential of " + idPCode);
        }
        String userId = mappings.computeIfAbsent(idPCode + ":" + authKey, key -> "U" + random(10).toUpperCase());
        return login(userId, idPCode);
    }

    private JSONObject tokenLogin(GameServer.Request request) throws GameServer.Failure, JSONException {
        String idPCode = request.payload.optString("idPCode");
        String userId = state.tokens.get(request.payload.optString("accessToken"));
        if (userId == null || authKeyOf(userId, idPCode) == null) {
            throw new GameServer.Failure(-4010203, "Invalid token");
        }
        return login(userId, idPCode);
    }

    private JSONObject login(String userId, String idPCode) throws GameServer.Failure, JSONException {
        JSONObject ban = state.bans.get(userId);
        if (ban != null) {
            ban = new JSONObject(ban.toString()).put("userId", userId).put("csUrl", state.app.optString("csUrl"));
            throw new GameServer.Failure(-4010205, "Banned member", new JSONObject().put("ban", ban));
        }
        String token = "gb-" + UUID.randomUUID();
        state.tokens.put(token, userId);
        tokenIdPs.put(token, idPCode);
        JSONObject authToken = authToken(userId, token);
        Long gracePeriodDate = temporaryWithdrawals.get(userId);
        if (gracePeriodDate != null) {
            authToken.put("temporaryWithdrawal", new JSONObject().put("gracePeriodDate", gracePeriodDate));
        }
        return authToken;
    }

    private JSONObject addMapping(GameServer.Request request) throws GameServer.Failure, JSONException {
        String userId = user(request, -4010203);
        String idPCode = request.payload.optString("idPCode");
        String authKey = authKey(idPCode, request.payload.optJSONObject("credential"));
        if (authKey == null) {
            throw new GameServer.Failure(-4000404, "Invalid credential of " + idPCode);
        }
        if ("guest".equals(idPCode)) {
            throw new GameServer.Failure(-4120405, "A guest IdP cannot be added");
        }
        if (authKeyOf(userId, idPCode) != null) {
            throw new GameServer.Failure(-4120402, "Already mapped to " + idPCode);
        }
        String mappedUserId = mappings.get(idPCode + ":" + authKey);
        if (mappedUserId != null) {
            String mappedUserToken = "gb-" + UUID.randomUUID();
            state.tokens.put(mappedUserToken, mappedUserId);
            tokenIdPs.put(mappedUserToken, idPCode);
            JSONObject ticket = new JSONObject().put("userId", userId).put("mappedUserId", mappedUserId)
                    .put("idPCode", idPCode).put("accessToken", mappedUserToken)
                    .put("forcingMappingKey", "fmk-" + UUID.randomUUID())
                    .put("expirationDate", System.currentTimeMillis() + DAY_MS);
            tickets.put(ticket.getString("forcingMappingKey"), new JSONObject(ticket.toString()).put("authKey", authKey));
            throw new GameServer.Failure(-4120401, "Mapped to another member", new JSONObject().put("forcingMappingTicket", ticket));
        }
        mappings.put(idPCode + ":" + authKey, userId);
        return authToken(userId, request.accessToken());
    }

    private JSONObject addMappingForcibly(GameServer.Request request) throws GameServer.Failure, JSONException {
        String userId = user(request, -4010203);
        JSONObject ticket = tickets.get(request.payload.optString("forcingMappingKey"));
        if (ticket == null || !userId.equals(ticket.getString("userId"))) {
            throw new GameServer.Failure(-4040404, "No such forcing mapping key");
        }
        if (ticket.optBoolean("used")) {
            throw new GameServer.Failure(-4100404, "Forcing mapping key already used");
        }
        if (ticket.getLong("expirationDate") < System.currentTimeMillis()) {
            throw new GameServer.Failure(-4100405, "Forcing mapping key expired");
        }
        String idPCode = ticket.getString("idPCode");
        if (!idPCode.equals(request.payload.optString("idPCode"))) {
            throw new GameServer.Failure(-4000410, "Different IdP");
        }
        JSONObject credential = request.payload.optJSONObject("credential");
        if (credential != null && !ticket.getString("authKey").equals(authKey(idPCode, credential))) {
            throw new GameServer.Failure(-4000411, "Different IdP account");
        }
        ticket.put("used", true);
        mappings.put(idPCode + ":" + ticket.getString("authKey"), userId);
        return authToken(userId, request.accessToken());
    }

    private JSONObject removeMapping(GameServer.Request request) throws GameServer.Failure, JSONException {
        String userId = user(request, -4010203);
        String idPCode = request.payload.optString("idPCode");
        String authKey = authKeyOf(userId, idPCode);
        if (authKey == null) {
            throw new GameServer.Failure(-4000404, "Not mapped to " + idPCode);
        }
        if (idPCode.equals(tokenIdPs.get(request.accessToken()))) {
            throw new GameServer.Failure(-4050201, "Logged in with " + idPCode);
        }
        if (authToken(userId, null).getJSONArray("authMappingList").length() == 1) {
            throw new GameServer.Failure(-4060401, "The last mapped IdP");
        }
        mappings.remove(idPCode + ":" + authKey);
        return authToken(userId, request.accessToken());
    }

    private JSONObject transferAccount(GameServer.Request request) throws GameServer.Failure, JSONException {
        String[] account = transferAccounts.get(request.payload.optString("id"));
        if (account == null) {
            throw new GameServer.Failure(-4040920, "Invalid transfer account id");
        }
        if (!account[0].equals(request.payload.optString("password"))) {
            throw new GameServer.Failure(-4000927, "Invalid transfer account password");
        }
        if (Long.parseLong(account[2]) < System.currentTimeMillis()) {
            throw new GameServer.Failure(-4100403, "Transfer account expired");
        }
        if (account[3] != null) {
            throw new GameServer.Failure(-4100402, "Transfer account already used");
        }
        String deviceKey = authKey("guest", request.payload.optJSONObject("credential"));
        if (deviceKey == null) {
            throw new GameServer.Failure(-4000404, "Invalid guest credential");
        }
        String userId = account[1];
        account[3] = "used";
        mappings.remove("guest:" + authKeyOf(userId, "guest"));
        mappings.put("guest:" + deviceKey, userId);
        return login(userId, "guest");
    }

    private JSONObject issueTransferAccount(String userId, String id, String password) throws JSONException {
        long expirationDate = System.currentTimeMillis() + 30 * DAY_MS;
        transferAccounts.put(id, new String[]{password, userId, String.valueOf(expirationDate), null, id});
        return new JSONObject().put("id", id).put("password", password).put("expirationDate", expirationDate);
    }

    private String[] transferAccountOf(String userId) {
        for (String[] account : transferAccounts.values()) {
            if (account[1].equals(userId) && account[3] == null) {
                return account;
            }
        }
        return null;
    }

    /**
     * @return the user of the request's token, which must be the request's userId when one is given
     */
    private String user(GameServer.Request request, int invalidTokenCode) throws GameServer.Failure {
        String userId = state.tokens.get(String.valueOf(request.accessToken()));
        if (userId == null || !request.parameters.optString("userId", userId).equals(userId)) {
            throw new GameServer.Failure(invalidTokenCode, "Invalid token");
        }
        return userId;
    }

    private void delete(String userId) {
        mappings.values().removeIf(userId::equals);
        for (Map.Entry<String, String> entry : state.tokens.entrySet()) {
            if (entry.getValue().equals(userId)) {
                state.tokens.remove(entry.getKey());
                tokenIdPs.remove(entry.getKey());
            }
        }
        transferAccounts.values().removeIf(account -> account[1].equals(userId));
        temporaryWithdrawals.remove(userId);
    }

    private String authKeyOf(String userId, String idPCode) {
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            if (entry.getValue().equals(userId) && entry.getKey().startsWith(idPCode + ":")) {
                return entry.getKey().substring(idPCode.length() + 1);
            }
        }
        return null;
    }

    private JSONObject authToken(String userId, String token) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            if (entry.getValue().equals(userId)) {
                String[] key = entry.getKey().split(":", 2);
                list.put(new JSONObject().put("idPCode", key[0]).put("authKey", key[1]));
            }
        }
        return new JSONObject().put("userId", userId).put("token", new JSONObject().put("accessToken", token))
                .put("authMappingList", list);
    }

    /**
     * @return the user's key at the IdP when the IdP's sign-in service accepts the credential
     */
    private String authKey(String idPCode, JSONObject credential) {
        if (credential == null) {
            return null;
        }
        String accessToken = credential.optString("access_token", null);
        JSONObject extraParams = credential.optJSONObject("extra_params");
        switch (idPCode) {
            case "guest":
                return accessToken == null || accessToken.isEmpty() ? null : accessToken;
            case "weibo":
                return WeiboOAuthService.uidOf(accessToken);
            case "twitter":
                return TwitterOAuthService.userIdOf(accessToken);
            case "member":
                String member = WebLoginService.userOf(accessToken);
                return member != null || extraParams == null ? member : WebLoginService.userOf(extraParams.optString("session", null));
            case "payco":
                return paycoMemberOf(accessToken);
            default:
                return null;
        }
    }

    /**
     * @return the member of the token, from the member API at the IdP setting additional.baseUrl
     */
    private String paycoMemberOf(String accessToken) {
        try {
            String baseUrl = state.app.getJSONObject("idP").getJSONObject("payco").getJSONObject("additional").getString("baseUrl");
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api/member/profile").openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("id");
            }
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static String random(int length) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, length);
    }
}

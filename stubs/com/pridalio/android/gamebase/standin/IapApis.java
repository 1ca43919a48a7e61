package com.pridalio.android.gamebase.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The game server stand-in's product table (product "iap": getProducts, getProduct,
 * getProductsByMarketItemId) and analytics (product "analytics": setGameUserData, levelUp, for
 * the user of the access token). Products live in {@link GameServerState#products}; an active one
 * is valid, the others are listed as invalid.
 */
final class IapApis {
    private IapApis() {
    }

    static void register(GameServer server) {
        GameServerState state = server.state;
        server.register("iap", "getProducts", request -> {
            JSONArray valid = new JSONArray();
            JSONArray invalid = new JSONArray();
            for (JSONObject product : state.products) {
                (product.optBoolean("isActive") ? valid : invalid).put(product);
            }
            return new JSONObject().put("products", valid).put("invalidProducts", invalid);
        });
        server.register("iap", "getProduct", request -> {
            String id = request.parameters.optString("gamebaseProductId");
            for (JSONObject product : state.products) {
                if (id.equals(product.optString("gamebaseProductId"))) {
                    if (!product.optBoolean("isActive")) {
                        throw new GameServer.Failure(-4001001, "Inactive product " + id);
                    }
                    return new JSONObject().put("product", product);
                }
            }
            throw new GameServer.Failure(-4041001, "No product " + id);
        });
        server.register("iap", "getProductsByMarketItemId", request -> {
            String marketItemId = request.parameters.optString("marketItemId");
            JSONArray products = new JSONArray();
            for (JSONObject product : state.products) {
                if (marketItemId.equals(product.optString("marketItemId"))) {
                    products.put(product);
                }
            }
            return new JSONObject().put("products", products);
        });
        server.register("analytics", "setGameUserData", request -> {
            state.gameUserData.put(user(state, request), request.payload);
            return new JSONObject();
        });
        server.register("analytics", "levelUp", request -> {
            state.levelUps.computeIfAbsent(user(state, request), id -> new ArrayList<>()).add(request.payload);
            return new JSONObject();
        });
    }

    private static String user(GameServerState state, GameServer.Request request) throws GameServer.Failure {
        String userId = state.tokens.get(String.valueOf(request.accessToken()));
        if (userId == null || !userId.equals(request.parameters.optString("userId"))) {
            throw new GameServer.Failure(-4010204, "Invalid member");
        }
        return userId;
    }
}

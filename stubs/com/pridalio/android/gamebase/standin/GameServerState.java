package com.pridalio.android.gamebase.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game server stand-in's memory. Each area keeps what its handlers need here.
 */
public final class GameServerState {
    /** Launching status that getLaunching and getLaunchingStatus answer (200 = playable). */
    public volatile int launchingStatusCode = 200;
    public volatile String launchingStatusMessage = "";
    /** launching.app: typeCode, idP (provider to settings), marketUrl, csUrl, termsUrl, ... */
    public final JSONObject app = new JSONObject();
    /** launching.maintenance, sent with status 303/304. */
    public final JSONObject maintenance = new JSONObject();
    /** launching.tcgbClient: stability, forceRemoteSettings, innerCommonIndicator. */
    public final JSONObject tcgbClient = new JSONObject();
    /** Cloud services (iap, push) with their app keys. */
    public final JSONObject tcProduct = new JSONObject();

    /** Access token to user id. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Banned user id to the ban: banType (TEMPORARY or PERMANENT), beginDate, endDate (epoch ms), message, csInfo. */
    public final Map<String, JSONObject> bans = new ConcurrentHashMap<>();
    /** The terms in force: termsSeq, termsVersion, termsCountryType, contents[] (termsContentSeq, name, required, agreePush). */
    public final JSONObject terms = new JSONObject();
    /** The image notices: imageNoticeId, path (a page of the stand-in's web pages), clickType, clickScheme, imageInfo. */
    public final List<JSONObject> imageNotices = new CopyOnWriteArrayList<>();
    /** The IAP console's products: gamebaseProductId, marketItemId, gamebaseProductName, isActive. */
    public final List<JSONObject> products = new CopyOnWriteArrayList<>();
    /** Game user data and level-ups received, by user id. */
    public final Map<String, JSONObject> gameUserData = new ConcurrentHashMap<>();
    public final Map<String, List<JSONObject>> levelUps = new ConcurrentHashMap<>();
    /** Heartbeats received, by user id. */
    public final Map<String, Integer> heartbeats = new ConcurrentHashMap<>();

    GameServerState() {
        try {
            app.put("typeCode", "CLIENT")
                    .put("idP", new JSONObject().put("guest", new JSONObject()))
                    .put("marketUrl", "market://details?id=com.pridalio.example")
                    .put("iapIdMap", new JSONObject());
            maintenance.put("pageTypeCode", "DEFAULT")
                    .put("message", "The servers are under maintenance.")
                    .put("hideDate", false);
            tcgbClient.put("stability", new JSONObject().put("useFlag", false))
                    .put("forceRemoteSettings", new JSONObject())
                    .put("innerCommonIndicator", new JSONObject().put("useFlag", false));
            terms.put("termsSeq", 1).put("termsVersion", "1.0").put("termsCountryType", "ALL").put("contents", new JSONArray()
                    .put(new JSONObject().put("termsContentSeq", 11).put("name", "Terms of service").put("required", true))
                    .put(new JSONObject().put("termsContentSeq", 12).put("name", "Privacy policy").put("required", true))
                    .put(new JSONObject().put("termsContentSeq", 13).put("name", "Push notifications").put("required", false)
                            .put("agreePush", "push,ad")));
            tcProduct.put("iap", new JSONObject().put("appKey", "iap-app-key"))
                    .put("push", new JSONObject().put("appKey", "push-app-key"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

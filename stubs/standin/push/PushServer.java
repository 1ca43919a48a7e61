package standin.push;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.LoopbackServer;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the push server. The push module finds it through the system property
 * "cynovio.push.url" (PushClient.PUSH_URL_PROPERTY). It keeps tokens, user tags and analytics
 * events in memory.
 * <pre>
 * POST   /v1/apps/{appKey}/tokens           {token, pushType, userId, country, language, tenantId?, agreement?}
 *                                           -> the token record; without an agreement the stored one stays
 * GET    /v1/apps/{appKey}/tokens/{token}   -> the token record, or 404
 * DELETE /v1/apps/{appKey}/tokens/{token}   -> {token}, or 404
 * GET    /v1/apps/{appKey}/users/{userId}/tags                    -> {tagIds}
 * PUT | POST | DELETE  .../tags {tagIds}    set, add, remove those tags (DELETE without a body: all) -> {tagIds}
 * POST   /v1/apps/{appKey}/events?pushType= {event, eventDateTime, messageDeliveryReceiptData} -> {}
 * </pre>
 * A token record is {token, pushType, userId, country, language, tenantId, agreement:{allowNotifications,
 * allowAdvertisements, allowNightAdvertisements}}.
 */
public class PushServer extends LoopbackServer {
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, Set<String>> tags = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();

    @Override
    protected Reply handle(String method, URI uri, String body) throws Exception {
        String[] path = uri.getPath().split("/");
        if (path.length < 5 || !"v1".equals(path[1]) || !"apps".equals(path[2])) {
            return error(404, "Not found");
        }
        String appKey = path[3];
        if ("tokens".equals(path[4])) {
            return path.length == 5 ? register(appKey, new JSONObject(body)) : token(method, appKey + "/" + path[5]);
        }
        if ("users".equals(path[4]) && path.length == 7 && "tags".equals(path[6])) {
            return tags(method, appKey + "/" + URLDecoder.decode(path[5], "UTF-8"), body);
        }
        if ("events".equals(path[4]) && "POST".equals(method)) {
            String pushType = uri.getQuery() == null ? "" : uri.getQuery().replace("pushType=", "");
            JSONObject event = new JSONObject(body).put("appKey", appKey).put("pushType", pushType);
            if (!event.has("event") || !event.has("messageDeliveryReceiptData")) {
                return error(400, "Invalid event");
            }
            events.add(event);
            return new Reply(200, new JSONObject());
        }
        return error(404, "Not found");
    }

    private Reply register(String appKey, JSONObject request) throws Exception {
        String key = appKey + "/" + request.getString("token");
        JSONObject old = tokens.get(key);
        JSONObject agreement = request.optJSONObject("agreement");
        if (agreement == null) {
            agreement = old != null ? old.getJSONObject("agreement") : new JSONObject()
                    .put("allowNotifications", false).put("allowAdvertisements", false).put("allowNightAdvertisements", false);
        }
        JSONObject record = new JSONObject(request.toString()).put("agreement", agreement);
        tokens.put(key, record);
        return new Reply(200, record);
    }

    private Reply token(String method, String key) throws Exception {
        JSONObject record = "DELETE".equals(method) ? tokens.remove(key) : tokens.get(key);
        if (record == null) {
            return error(404, "Token is not registered");
        }
        return new Reply(200, "DELETE".equals(method) ? new JSONObject().put("token", record.getString("token")) : record);
    }

    private Reply tags(String method, String user, String body) throws Exception {
        Set<String> userTags = tags.computeIfAbsent(user, k -> new LinkedHashSet<>());
        Set<String> given = new LinkedHashSet<>();
        JSONArray ids = body.isEmpty() ? null : new JSONObject(body).getJSONArray("tagIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            given.add(ids.getString(i));
        }
        if ("PUT".equals(method)) {
            userTags.clear();
            userTags.addAll(given);
        } else if ("POST".equals(method)) {
            userTags.addAll(given);
        } else if ("DELETE".equals(method)) {
            if (ids == null) {
                userTags.clear();
            } else {
                userTags.removeAll(given);
            }
        }
        return new Reply(200, new JSONObject().put("tagIds", new JSONArray(userTags)));
    }

    /** The token record, or null. */
    public synchronized JSONObject getToken(String appKey, String token) {
        return tokens.get(appKey + "/" + token);
    }

    /** The analytics events received so far. */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }
}

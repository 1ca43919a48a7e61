/*
 * Pairs a message type string, normally one of the Type constants, with a map of data, and
 * toString renders the pair as a single JSON object string.
 */
package com.pridalio.android.gamebase.observer;

import com.pridalio.android.gamebase.base.JsonUtil;

import java.util.Map;

import org.json.JSONException;

public class ObserverMessage {

    public static class Type {
        public static final String NETWORK = "network";
        public static final String HEARTBEAT = "heartbeat";
        public static final String LAUNCHING = "launching";
    }

    public final String type;
    public final Map<String, Object> data;

    public ObserverMessage(String type, Map<String, Object> data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Get a Json string of ObserverMessage.
     *
     * @return The Json string
     */
    @Override
    public String toString() {
        String json = null;
        try {
            json = JsonUtil.toJSONString(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If serializing the map throws, json stays null and the data member is written as the
        // literal null, so the result is still one complete object.
        return "{\"type\":\"" + type + "\",\"data\":" + json + "}";
    }
}

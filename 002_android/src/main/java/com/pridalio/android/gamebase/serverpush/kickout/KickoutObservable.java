/*
 * Turns a kickout push from the server into an alert and then an event. onKickout stores the push
 * JSON under a random UUID stamp in a concurrent map. It then either starts KickoutAlertActivity
 * with that stamp or, when there is no activity, no configuration or popups are off, calls
 * onAlertClosed at once. onAlertClosed removes the stamp and sends the stored push as a
 * serverPushKickout event, so each stamp is reported once. After reset, closing an older stamp
 * sends nothing.
 */
package com.pridalio.android.gamebase.serverpush.kickout;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.GamebaseConfiguration;
import com.pridalio.android.gamebase.GamebaseCore;
import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager;
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage;
import com.pridalio.android.gamebase.message.ResponseMessage;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A kickout pushed by the server: shows its alert (when popups are enabled) and, once the alert
 * is closed, tells the game with a "serverPushKickout" event carrying the push.
 */
public final class KickoutObservable {
    public static final String PUSH_TYPE = "kickout";
    public static final String EVENT_CATEGORY = "serverPushKickout";
    private static final KickoutObservable instance = new KickoutObservable();

    /** The pushes whose alert is on screen, by stamp. */
    private final Map<String, String> shown = new ConcurrentHashMap<>();

    private KickoutObservable() {
    }

    public static KickoutObservable getInstance() {
        return instance;
    }

    public void onKickout(@NonNull ResponseMessage message) {
        JSONObject push = message.getJson();
        // A fresh stamp for each push keeps two kickouts apart even when their bodies are equal.
        String stamp = UUID.randomUUID().toString();
        shown.put(stamp, push.toString());
        GamebaseConfiguration configuration = GamebaseSystemInfo.getInstance().getConfiguration();
        Context context = GamebaseCore.getInstance().getCurrentActivity();
        // The push is stored before this check, so the direct close finds it and sends the event
        // right away.
        if (context == null || configuration == null || !configuration.getUIPopupConfiguration().enablePopup) {
            onAlertClosed(stamp);
            return;
        }
        Intent intent = new Intent(context, KickoutAlertActivity.class)
                .putExtra("alertTitle", push.optString("title"))
                .putExtra("alertMessage", push.optString("message"))
                .putExtra("alertButtonText", GamebaseSystemInfo.getInstance().getGamebaseLanguage()
                        .getLocalizedStringValue("common_ok_button"))
                .putExtra("stamp", stamp);
        context.startActivity(intent);
    }

    /**
     * A null, unknown or already used stamp sends nothing, because remove returns null for it.
     */
    public void onAlertClosed(String stamp) {
        String push = stamp != null ? shown.remove(stamp) : null;
        if (push != null) {
            GamebaseEventHandlerManager.notifyEvent(new GamebaseEventMessage(EVENT_CATEGORY, push));
        }
    }

    /** Forgets the alerts of an earlier initialization. */
    public void reset() {
        shown.clear();
    }
}

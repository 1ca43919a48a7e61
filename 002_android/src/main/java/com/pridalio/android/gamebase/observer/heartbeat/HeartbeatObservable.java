/*
 * A single shared instance turns a heartbeat error into a localised alert, then into a game event.
 * Each error gets a random stamp recorded with its code, and the stamp travels to
 * HeartbeatAlertActivity in the intent. onAlertClosed with that stamp removes the entry and sends
 * an event carrying the code. When no alert can be shown, the event is sent at once. reset drops
 * pending stamps, so closes left over from an earlier initialization send nothing.
 */
package com.pridalio.android.gamebase.observer.heartbeat;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.GamebaseConfiguration;
import com.pridalio.android.gamebase.GamebaseCore;
import com.pridalio.android.gamebase.GamebaseLanguage;
import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager;
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage;
import com.pridalio.android.gamebase.observer.ObserverMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A heartbeat that found the member invalid or banned: shows its alert (when popups are enabled)
 * and, once it is closed, tells the game with an "observerHeartbeat" event.
 */
public final class HeartbeatObservable {
    public static final String EVENT_CATEGORY = "observerHeartbeat";
    private static final HeartbeatObservable instance = new HeartbeatObservable();

    /** The error codes whose alert is on screen, by stamp. */
    private final Map<String, Integer> shown = new ConcurrentHashMap<>();

    private HeartbeatObservable() {
    }

    public static HeartbeatObservable getInstance() {
        return instance;
    }

    public void onHeartbeatError(@NonNull GamebaseException error) {
        String stamp = UUID.randomUUID().toString();
        // Recorded before any check, so the immediate-close path below still finds the code.
        shown.put(stamp, error.getCode());
        GamebaseConfiguration configuration = GamebaseSystemInfo.getInstance().getConfiguration();
        Context context = GamebaseCore.getInstance().getCurrentActivity();
        // No current activity, no configuration or disabled popups each skip the alert and notify
        // the game directly.
        if (context == null || configuration == null || !configuration.getUIPopupConfiguration().enablePopup) {
            onAlertClosed(stamp);
            return;
        }
        GamebaseLanguage language = GamebaseSystemInfo.getInstance().getGamebaseLanguage();
        // Only BANNED_MEMBER gets the banned text; any other code uses the invalid-member message.
        String messageKey = error.getCode() == GamebaseError.BANNED_MEMBER
                ? "heartbeat_banned_member_message" : "heartbeat_invalid_member_message";
        Intent intent = new Intent(context, HeartbeatAlertActivity.class)
                .putExtra("alertTitle", language.getLocalizedStringValue("common_error_label"))
                .putExtra("alertMessage", language.getLocalizedStringValue(messageKey))
                .putExtra("alertButtonText", language.getLocalizedStringValue("common_ok_button"))
                .putExtra("stamp", stamp);
        context.startActivity(intent);
    }

    public void onAlertClosed(String stamp) {
        // Removing the entry makes each stamp fire at most once: a second close, an unknown stamp
        // or a null stamp sends nothing.
        Integer code = stamp != null ? shown.remove(stamp) : null;
        if (code != null) {
            Map<String, Object> data = new HashMap<>();
            // The event data is {"code": code}, wrapped in a HEARTBEAT observer message.
            data.put("code", code);
            GamebaseEventHandlerManager.notifyEvent(new GamebaseEventMessage(EVENT_CATEGORY,
                    new ObserverMessage(ObserverMessage.Type.HEARTBEAT, data).toString()));
        }
    }

    /** Forgets the alerts of an earlier initialization. */
    public void reset() {
        shown.clear();
    }
}

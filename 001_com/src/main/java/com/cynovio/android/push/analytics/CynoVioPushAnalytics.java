package com.cynovio.android.push.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cynovio.android.push.PushLog;
import com.cynovio.android.push.internal.PushClient;
import com.cynovio.android.push.message.CynoVioPushMessage;

import org.json.JSONObject;

/**
 * Reports RECEIVED and OPENED events of messages that ask for delivery receipts to the push server.
 */
public final class CynoVioPushAnalytics {
    private static final String TAG = "CynoVioPushAnalytics";

    private CynoVioPushAnalytics() {
    }

    @NonNull
    public static AnalyticsEvent getAnalyticsEvent(@NonNull Context context, @NonNull String eventType,
                                                   @NonNull CynoVioPushMessage message) {
        return new AnalyticsEvent.Builder(context, eventType).setPushMessage(message).build();
    }

    /**
     * Sends the event in the background; an event that is not valid is dropped.
     */
    public static void sendEvent(@NonNull Context context, @NonNull final AnalyticsEvent event) {
        if (!event.isValid()) {
            return;
        }
        PushClient.execute(() -> {
            try {
                PushClient.send("POST", PushClient.appPath(event.getAppKey()) + "/events?pushType=" + event.getPushType(),
                        new JSONObject(event.toRequestBody()));
            } catch (Exception e) {
                PushLog.e(TAG, "Failed to send " + event, e);
            }
        });
    }
}

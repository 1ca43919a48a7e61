/*
 * Handles a notification tap on the IntentService worker thread. It reads a push message and a
 * PendingIntent from the intent extras, sends an "OPENED" analytics event when the message allows
 * analytics, and notifies the push listener. It then tries the message's click action as a URL and
 * stops if that opens. Otherwise it fires the stored PendingIntent. Whoever builds the intent must
 * put the extras under PUSH_MESSAGE_KEY and CONTENT_INTENT_KEY.
 */
package com.cynovio.android.push.notification;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.cynovio.android.push.PushLog;
import com.cynovio.android.push.analytics.AnalyticsEvent;
import com.cynovio.android.push.analytics.CynoVioPushAnalytics;
import com.cynovio.android.push.listener.PushListenerManager;
import com.cynovio.android.push.message.CynoVioPushMessage;
import com.cynovio.android.push.notification.util.NotificationUtils;
import com.cynovio.android.util.TextUtil;

@Deprecated
public class CynoVioNotificationService extends IntentService {
    private static final String LOG_TAG = CynoVioNotificationService.class.getSimpleName();

    /**
     * Extra keys read in onHandleIntent; the code that builds the service intent has to use these
     * exact constants or both lookups find nothing.
     */
    public static final String PUSH_MESSAGE_KEY = "com.pridalio.android.push.notification.message";
    public static final String CONTENT_INTENT_KEY = "com.pridalio.android.push.notification.contentIntent";

    /**
     * Android creates services through a no-argument constructor; the name passed to IntentService
     * names its worker thread.
     */
    public CynoVioNotificationService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Without extras there is neither a message nor a PendingIntent to act on, so nothing
        // happens beyond the log.
        if (intent == null || intent.getExtras() == null) {
            PushLog.e(LOG_TAG, "Failed to handle notification intent: intent or bundle is null");
            return;
        }

        Context context = this.getApplicationContext();
        Bundle bundle = intent.getExtras();

        // The instanceof test also rejects a missing or foreign extra; in that case analytics,
        // listener and URL handling are all skipped and only the PendingIntent below is tried.
        Parcelable messageParcelable = bundle.getParcelable(PUSH_MESSAGE_KEY);
        if (messageParcelable instanceof CynoVioPushMessage) {
            CynoVioPushMessage message = (CynoVioPushMessage) messageParcelable;

            if (message.isAnalyticsEnabled()) {
                AnalyticsEvent event = CynoVioPushAnalytics.getAnalyticsEvent(context, "OPENED", message);
                // An event that fails its own validity check is dropped rather than sent.
                if (event.isValid()) {
                    CynoVioPushAnalytics.sendEvent(context, event);
                }
            }

            // trigger push listener
            PushListenerManager.getInstance().onClickNotification(message);

            // handle push message's clickAction (URL, Action)
            if (!TextUtil.isEmpty(message.getClickAction())) {
                // Returning here keeps the content PendingIntent from also launching; when the URL
                // cannot be opened, control falls through so the tap still opens something.
                if (NotificationUtils.openURL(context, message.getClickAction())) {
                    // open url success.
                    return;
                } else {
                    PushLog.e(LOG_TAG, "Failed to open url: " + message.getClickAction());
                }
            }
        }

        // As default we run PendingIntent
        Parcelable contentParcelable = bundle.getParcelable(CONTENT_INTENT_KEY);
        // A missing or non-PendingIntent extra leaves the tap with no further effect.
        if (contentParcelable instanceof PendingIntent) {
            PendingIntent contentIntent = (PendingIntent) contentParcelable;

            try {
                // send throws CanceledException if the PendingIntent was cancelled; the error is
                // logged and swallowed.
                contentIntent.send();
            } catch (PendingIntent.CanceledException e) {
                PushLog.e(LOG_TAG, "Failed to send pending intent for notification", e);
            }
        }
    }
}

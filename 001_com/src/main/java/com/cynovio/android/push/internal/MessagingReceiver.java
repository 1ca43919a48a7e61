package com.cynovio.android.push.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynovio.android.application.ActivityLifecycleTracker;
import com.cynovio.android.push.analytics.CynoVioPushAnalytics;
import com.cynovio.android.push.listener.PushListenerManager;
import com.cynovio.android.push.message.CynoVioPushMessage;
import com.cynovio.android.push.notification.CynoVioNotification;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the data messages that the messaging service delivers ({@link #ACTION_RECEIVE}, one
 * string extra per data field, the sender under {@link #EXTRA_SENDER}). It turns each into a
 * {@link CynoVioPushMessage}, reports RECEIVED, tells the receive listener and hands the message to
 * the app's CynoVioPushMessageReceiver, which the app declares for {@link #ACTION_MESSAGE}. An app
 * that declares none has the message shown here, as that receiver's notify shows it.
 */
public class MessagingReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.cynovio.push.messaging.RECEIVE";
    public static final String EXTRA_SENDER = "com.cynovio.push.messaging.sender";
    public static final String ACTION_MESSAGE = "com.cynovio.push.MESSAGE_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (!EXTRA_SENDER.equals(key)) {
                    data.put(key, extras.getString(key));
                }
            }
        }
        CynoVioPushMessage message = new CynoVioPushMessage(context, "FCM",
                data.get(CynoVioPushMessage.EXTRA_TITLE_KEY), data.get(CynoVioPushMessage.EXTRA_BODY_KEY), data);
        if (message.isAnalyticsEnabled()) {
            CynoVioPushAnalytics.sendEvent(context, CynoVioPushAnalytics.getAnalyticsEvent(context, "RECEIVED", message));
        }
        PushListenerManager.getInstance().onReceiveMessage(message, ActivityLifecycleTracker.isForeground());
        Intent broadcast = new Intent(ACTION_MESSAGE).setPackage(context.getPackageName())
                .putExtra("com.cynovio.push.message", message)
                .putExtra("com.cynovio.push.sender", intent.getStringExtra(EXTRA_SENDER));
        if (context.getPackageManager().queryBroadcastReceivers(broadcast, 0).isEmpty()) {
            CynoVioNotification.notify(context, CynoVioNotification.DEFAULT_CHANNEL_ID, message);
        } else {
            context.sendBroadcast(broadcast);
        }
    }
}

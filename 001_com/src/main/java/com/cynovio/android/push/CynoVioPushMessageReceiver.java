package com.cynovio.android.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.application.ActivityLifecycleTracker;
import com.cynovio.android.push.message.CynoVioPushMessage;
import com.cynovio.android.push.message.CynoVioRemoteMessage;
import com.cynovio.android.push.notification.CynoVioNotification;
import com.cynovio.android.push.notification.util.NotificationUtils;

/**
 * Base class apps extend to receive push messages. onReceive is final, so every broadcast is
 * wrapped the same way before it reaches the subclass.
 */
public abstract class CynoVioPushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // If these extras are absent, message and sender are null and are still wrapped and passed
        // on.
        CynoVioPushMessage message = intent.getParcelableExtra("com.cynovio.push.message");
        String sender = intent.getStringExtra("com.cynovio.push.sender");

        // Every received message gets the fixed channel id "toast-default-channel". The first two
        // notify overloads post to whatever channel the wrapper carries.
        CynoVioRemoteMessage remoteMessage = new CynoVioRemoteMessage(CynoVioNotification.DEFAULT_CHANNEL_ID, message, sender);

        onMessageReceived(context, remoteMessage);
    }

    public abstract void onMessageReceived(@NonNull Context context, @NonNull CynoVioRemoteMessage message);

    public final boolean isAppForeground() {
        return ActivityLifecycleTracker.isForeground();
    }

    public final void notify(@NonNull Context context, @NonNull CynoVioRemoteMessage message) {
        CynoVioNotification.notify(context, message.getChannelId(), message.getMessage());
    }

    public final void notify(
            @NonNull Context context,
            @NonNull CynoVioRemoteMessage message,
            @Nullable PendingIntent contentIntent) {
        CynoVioNotification.notify(context, message.getChannelId(), message.getMessage(), contentIntent);
    }

    public final void notify(
            @NonNull Context context,
            int notificationId,
            @NonNull Notification notification) {
        CynoVioNotification.notify(context, notificationId, notification);
    }

    /**
     * Creates {@link PendingIntent} which is used as intent for notification click.
     *
     * @param context       {@link Context}
     * @param message       Received push {@link CynoVioRemoteMessage}.
     * @param contentIntent {@link PendingIntent} for notification click.
     * @return {@link PendingIntent} to handle notification for analytics, onClick.
     */
    @Deprecated
    @NonNull
    public final PendingIntent getNotificationServiceIntent(
            @NonNull Context context,
            @NonNull CynoVioRemoteMessage message,
            @NonNull PendingIntent contentIntent) {
        return CynoVioNotification.getServiceIntent(context, message.getMessage(), contentIntent);
    }

    /**
     * Creates {@link PendingIntent} which is used as intent for notification click.
     *
     * @param context      {@link Context}
     * @param message      Received push {@link CynoVioRemoteMessage}.
     * @param launchIntent {@link Intent} for notification click.
     * @return {@link PendingIntent} to handle notification for analytics, onClick.
     */
    @NonNull
    public final PendingIntent getContentIntent(
            @NonNull Context context,
            @NonNull CynoVioRemoteMessage message,
            @NonNull Intent launchIntent) {
        // Above Android 11 (API 31 and up), the activity is launched directly and carries the
        // message in a bundle. On API 30 and below, the click goes through the deprecated service
        // intent instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // pass the push message to the launched activity
            // for analytics and push listener
            Bundle bundle = new Bundle();
            bundle.putParcelable(CynoVioNotification.TAP_MESSAGE_KEY, message.getMessage());
            launchIntent.putExtra(CynoVioNotification.TAP_DATA_KEY, bundle);

            // Flags set by the caller are kept. Only an intent with no flags at all is started in
            // a new, cleared task.
            int flags = launchIntent.getFlags();
            if (flags == 0) {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
                launchIntent.setFlags(flags);
            }

            // A new request code on each call keeps the PendingIntents of different notifications
            // from overwriting each other under FLAG_UPDATE_CURRENT. API 31 and up requires an
            // explicit mutability flag, so FLAG_IMMUTABLE is set.
            return PendingIntent.getActivity(
                    context,
                    NotificationUtils.createNewId(),
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            // for android 11 and below, use service intent
            PendingIntent contentIntent = PendingIntent.getActivity(context, NotificationUtils.createNewId(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The activity PendingIntent is handed to the service intent as its content intent, to
            // be sent after the click is handled.
            return this.getNotificationServiceIntent(context, message, contentIntent);
        }
    }
}

/*
 * Builds and posts notifications from push messages. notify reads the stored options, creates the
 * default channel on first use, builds the notification with a content intent and action buttons,
 * and posts it. A tap goes either straight to the app's launch activity or through
 * CynoVioNotificationService, depending on the Android version. The options are kept as JSON in
 * PushPreferences and the listeners in PushListenerManager.
 */
package com.cynovio.android.push.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.application.ActivityLifecycleTracker;
import com.cynovio.android.push.PushLog;
import com.cynovio.android.push.internal.PushPreferences;
import com.cynovio.android.push.listener.OnActionListener;
import com.cynovio.android.push.listener.OnClickListener;
import com.cynovio.android.push.listener.PushListener;
import com.cynovio.android.push.listener.PushListenerManager;
import com.cynovio.android.push.message.CynoVioPushMessage;
import com.cynovio.android.push.message.RichMessage;
import com.cynovio.android.push.notification.action.NotificationActions;
import com.cynovio.android.push.notification.util.NotificationUtils;

import org.json.JSONException;

/**
 * Shows push messages as notifications on the default channel "toast-default-channel" or another,
 * with the message's group and action buttons, and keeps the default notification options and the
 * click and action listeners.
 */
public final class CynoVioNotification {
    private static final String TAG = "CynoVioNotification";
    public static final String DEFAULT_CHANNEL_ID = "toast-default-channel";
    /** The tap data that a notification's launch intent carries (a Bundle holding the message). */
    public static final String TAP_DATA_KEY = "cynovio.push.analytics.data";
    /**
     * This is the key of the message inside the bundle stored under TAP_DATA_KEY.
     */
    public static final String TAP_MESSAGE_KEY = "cynovio.push.message";

    private CynoVioNotification() {
    }

    public static void notify(@NonNull Context context, @NonNull String channelId, @NonNull CynoVioPushMessage message) {
        notify(context, channelId, message, null);
    }

    /**
     * Posts the message unless the options keep notifications out of the foreground app. Without a
     * content intent, a tap opens the app.
     */
    public static void notify(@NonNull Context context, @NonNull String channelId, @NonNull CynoVioPushMessage message,
                              @Nullable PendingIntent contentIntent) {
        // The options are read from storage on each call, so a setDefaultOptions call applies to
        // the next notification. Built-in defaults are used when nothing is stored or the stored
        // JSON fails to parse.
        CynoVioNotificationOptions options = getOptions(context);
        // When foreground display is off, a message that arrives while the app is in the
        // foreground is dropped and no notification is shown.
        if (!options.isForegroundEnabled() && ActivityLifecycleTracker.isForeground()) {
            return;
        }
        // Only the default channel is created here, so a caller that passes another channel id has
        // to create that channel itself.
        if (DEFAULT_CHANNEL_ID.equals(channelId) && getNotificationChannel(context) == null) {
            createNotificationChannel(context);
        }
        int id = NotificationUtils.createNewId();
        // The icon falls back in two steps: the options' small icon, then the app's icon, then the
        // system info icon. For example, an options icon of 0 and an app icon of 0 give
        // ic_dialog_info.
        int icon = options.getSmallIcon() != 0 ? options.getSmallIcon() : context.getApplicationInfo().icon;
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(message.getTitle())
                .setContentText(message.getBody())
                .setStyle(new Notification.BigTextStyle().bigText(message.getBody()))
                .setPriority(options.getPriority())
                .setAutoCancel(true)
                .setContentIntent(contentIntent != null ? contentIntent : getDefaultContentIntent(context, message));
        if (options.isBadgeEnabled()) {
            builder.setNumber(message.getBadgeNumber());
        }
        // A group key bundles this notification with others of the same rich-message group; a
        // message without a group stays ungrouped.
        RichMessage richMessage = message.getRichMessage();
        if (richMessage != null && richMessage.getGroup() != null) {
            builder.setGroup(richMessage.getGroup().getKey());
        }
        NotificationActions.addButtons(context, builder, id, channelId, message);
        notify(context, id, builder.build());
    }

    public static void notify(@NonNull Context context, int notificationId, @NonNull Notification notification) {
        context.getSystemService(NotificationManager.class).notify(notificationId, notification);
    }

    /**
     * A tap through {@link CynoVioNotificationService}, which reports it and then sends the content
     * intent.
     */
    @NonNull
    public static PendingIntent getServiceIntent(@NonNull Context context, @NonNull CynoVioPushMessage message,
                                                 @Nullable PendingIntent contentIntent) {
        Intent intent = new Intent(context, CynoVioNotificationService.class)
                .putExtra(CynoVioNotificationService.PUSH_MESSAGE_KEY, message)
                .putExtra(CynoVioNotificationService.CONTENT_INTENT_KEY, contentIntent);
        // PendingIntents whose intents are equal and whose request codes match are treated as one,
        // and FLAG_UPDATE_CURRENT would then overwrite the earlier extras. The request code from
        // createNewId tells this one apart.
        return PendingIntent.getService(context, NotificationUtils.createNewId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Opens the app. Above Android 11 the app is launched at once with the message as tap data,
     * which {@link ActivityLifecycleTracker} reports; below, the tap goes through the service.
     */
    @Nullable
    private static PendingIntent getDefaultContentIntent(Context context, CynoVioPushMessage message) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // VERSION_CODES.R is API 30, so this branch runs on API 31 and above. On API 30, or when
        // the app has no launch intent, the tap goes through the service.
        if (launch != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            Bundle data = new Bundle();
            data.putParcelable(TAP_MESSAGE_KEY, message);
            // NEW_TASK together with CLEAR_TASK starts the app in a fresh task and clears any
            // activities already in it.
            launch.putExtra(TAP_DATA_KEY, data).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return PendingIntent.getActivity(context, NotificationUtils.createNewId(), launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // In this path the activity PendingIntent wraps the plain launch intent, so it carries no
        // message, and request code 0 gives every message the same one. With no launch intent, the
        // service gets a null content intent.
        return getServiceIntent(context, message,
                launch == null ? null : PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * If the options cannot be turned into JSON, the failure is logged and the stored options stay
     * as they were.
     */
    public static void setDefaultOptions(@NonNull Context context, @NonNull CynoVioNotificationOptions options) {
        try {
            PushPreferences.getPreferences(context).putNotificationOptions(options.toJson());
        } catch (JSONException e) {
            PushLog.e(TAG, "Failed to store the notification options", e);
        }
    }

    @Nullable
    public static CynoVioNotificationOptions getDefaultOptions(@NonNull Context context) {
        String json = PushPreferences.getPreferences(context).getNotificationOptions();
        try {
            // Nothing stored gives null, and so does JSON that fails to parse, after it is logged;
            // getOptions then falls back to the defaults.
            return json == null ? null : CynoVioNotificationOptions.fromJson(json);
        } catch (JSONException e) {
            PushLog.e(TAG, "Failed to read the notification options", e);
            return null;
        }
    }

    private static CynoVioNotificationOptions getOptions(Context context) {
        CynoVioNotificationOptions options = getDefaultOptions(context);
        return options != null ? options : CynoVioNotificationOptions.newDefaultOptions();
    }

    public static void setOnClickListener(@Nullable OnClickListener listener) {
        PushListenerManager.getInstance().setListener(PushListener.Type.CLICK_NOTIFICATION, listener);
    }

    public static void setOnActionListener(@Nullable OnActionListener listener) {
        PushListenerManager.getInstance().setListener(PushListener.Type.CLICK_ACTION, listener);
    }

    @Nullable
    public static NotificationChannel getNotificationChannel(@NonNull Context context) {
        // Only the default channel is looked up, and notify uses the result to decide whether to
        // create it; null means it does not exist yet.
        return context.getSystemService(NotificationManager.class).getNotificationChannel(DEFAULT_CHANNEL_ID);
    }

    public static void createNotificationChannel(@NonNull Context context) {
        // The channel name is found by name in the app's "cynovio_push_channel_name" string
        // resource. getIdentifier returns 0 when the app defines none, and getString(0) then
        // throws Resources.NotFoundException.
        int name = context.getResources().getIdentifier("cynovio_push_channel_name", "string", context.getPackageName());
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(DEFAULT_CHANNEL_ID, context.getString(name), NotificationManager.IMPORTANCE_HIGH));
    }
}

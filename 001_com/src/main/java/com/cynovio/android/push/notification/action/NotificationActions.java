/*
 * Turns each button of a message's rich message into a notification action whose PendingIntent
 * broadcasts a NotificationActionIntent. That intent carries the action type, notification id,
 * channel and message. A button whose type does not resolve to a PushAction.ActionType is skipped.
 * Open-URL buttons also carry their link, and reply buttons carry the input key plus a RemoteInput
 * that collects free text.
 */
package com.cynovio.android.push.notification.action;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;

import androidx.annotation.NonNull;

import com.cynovio.android.push.listener.PushAction;
import com.cynovio.android.push.message.ButtonInfo;
import com.cynovio.android.push.message.CynoVioPushMessage;
import com.cynovio.android.push.message.RichMessage;
import com.cynovio.android.push.notification.util.NotificationUtils;

/**
 * Adds a message's rich-message buttons to its notification, each sending a
 * {@link NotificationActionIntent} to {@link NotificationActionReceiver}.
 */
public final class NotificationActions {
    /**
     * Serves both as the RemoteInput result key and as the parameter that tells the reply handler
     * where to read the typed text, so the two uses must stay equal.
     */
    private static final String REPLY_KEY = "cynovio.push.reply";

    private NotificationActions() {
    }

    public static void addButtons(@NonNull Context context, @NonNull Notification.Builder builder, int notificationId,
                                  @NonNull String channelId, @NonNull CynoVioPushMessage message) {
        RichMessage richMessage = message.getRichMessage();
        if (richMessage == null || richMessage.getButtons() == null) {
            return;
        }
        for (ButtonInfo button : richMessage.getButtons()) {
            // Matches the button type by its enum constant name; a null result skips the button,
            // which then gets no action.
            PushAction.ActionType type = PushAction.ActionType.from(button.getButtonType().name());
            if (type == null) {
                continue;
            }
            NotificationActionIntent.Builder intent = new NotificationActionIntent.Builder(context)
                    .setActionType(type)
                    .setNotificationId(notificationId)
                    .setNotificationChannel(channelId)
                    .setMessage(message);
            if (type == PushAction.ActionType.OPEN_URL) {
                intent.putParameter(NotificationActionIntent.IntentParameter.OPEN_URL_LINK, button.getLink());
            } else if (type == PushAction.ActionType.REPLY) {
                intent.putParameter(NotificationActionIntent.IntentParameter.REPLY_INPUT_ID, REPLY_KEY);
            }
            // The reply's PendingIntent must stay mutable so the system can add the typed text.
            int mutability = type == PushAction.ActionType.REPLY ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
            // A fresh request code per button keeps each PendingIntent distinct, so
            // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier button's intent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NotificationUtils.createNewId(),
                    intent.build(), PendingIntent.FLAG_UPDATE_CURRENT | mutability);
            Notification.Action.Builder action = new Notification.Action.Builder(null, button.getName(), pendingIntent);
            if (type == PushAction.ActionType.REPLY) {
                action.addRemoteInput(new RemoteInput.Builder(REPLY_KEY).setLabel(button.getHint()).build());
            }
            builder.addAction(action.build());
        }
    }
}

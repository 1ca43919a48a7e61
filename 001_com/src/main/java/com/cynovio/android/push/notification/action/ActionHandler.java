package com.cynovio.android.push.notification.action;

import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.push.listener.PushAction;
import com.cynovio.android.push.listener.PushListenerManager;

/**
 * Carries out one action button of a push notification.
 */
interface ActionHandler {
    void handle(@NonNull Context context, @NonNull NotificationActionIntent intent);

    /**
     * Closes the notification and tells the action listener.
     */
    static void finish(@NonNull Context context, @NonNull NotificationActionIntent intent, @Nullable String userText) {
        context.getSystemService(NotificationManager.class).cancel(intent.getNotificationId());
        PushListenerManager.getInstance().onClickAction(
                new PushAction(intent.getActionType(), intent.getMessage(), userText));
    }
}

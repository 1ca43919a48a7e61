/*
 * Handles the dismiss button: it closes the notification and reports the action with no user text.
 */
package com.cynovio.android.push.notification.action;

import android.content.Context;

import androidx.annotation.NonNull;

class DismissAction implements ActionHandler {
    @Override
    public void handle(@NonNull Context context, @NonNull NotificationActionIntent intent) {
        ActionHandler.finish(context, intent, null);
    }
}

/*
 * Opens the link stored with the button. An empty link, or no app able to view it, is only logged.
 * The notification is closed and the action reported either way.
 */
package com.cynovio.android.push.notification.action;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cynovio.android.push.PushLog;
import com.cynovio.android.push.notification.util.NotificationUtils;

class OpenUrlAction implements ActionHandler {
    @Override
    public void handle(@NonNull Context context, @NonNull NotificationActionIntent intent) {
        String link = intent.getParameter(NotificationActionIntent.IntentParameter.OPEN_URL_LINK);
        if (TextUtils.isEmpty(link) || !NotificationUtils.openURL(context, link)) {
            PushLog.e("OpenUrlAction", "Failed to open url: " + link);
        }
        ActionHandler.finish(context, intent, null);
    }
}

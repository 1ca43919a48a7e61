/*
 * Receives the broadcast from a notification action and rebuilds it with
 * NotificationActionIntent.parseFromIntent. For any action other than DISMISS, it sends an
 * "OPENED" analytics event when the message allows analytics. It then picks an ActionHandler by
 * action type and hands it the parsed intent. Intents that fail parsing are logged and dropped.
 */
package com.cynovio.android.push.notification.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.cynovio.android.push.PushLog;
import com.cynovio.android.push.analytics.CynoVioPushAnalytics;
import com.cynovio.android.push.listener.PushAction;

public class NotificationActionReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationActionReceiver.class.getSimpleName();

    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
    }

    private void handleIntent(@NonNull Context context, @NonNull Intent intent) {
        // parseFromIntent returns null when a required extra is missing or invalid, which stops
        // handling below.
        NotificationActionIntent actionIntent = NotificationActionIntent.parseFromIntent(intent);

        if (actionIntent == null) {
            PushLog.w(TAG, "Intent for Notification.Action is invalid : " + intent);
            return;
        }

        PushAction.ActionType actionType = actionIntent.getActionType();
        // A dismissal is not counted as an open, so only the other action types reach the
        // analytics call.
        if (actionType != PushAction.ActionType.DISMISS) {
            if (actionIntent.getMessage().isAnalyticsEnabled()) {
                CynoVioPushAnalytics.sendEvent(context, CynoVioPushAnalytics.getAnalyticsEvent(context, "OPENED", actionIntent.getMessage()));
            }
        }

        ActionHandler handler = null;
        // A new handler object is created for each broadcast; it receives the parsed intent so it
        // can read typed fields and parameters.
        switch (actionType) {
            case OPEN_APP:
                handler = new OpenAppAction();
                break;
            case OPEN_URL:
                handler = new OpenUrlAction();
                break;
            case REPLY:
                handler = new ReplyAction();
                break;
            case DISMISS:
                handler = new DismissAction();
            default:
                break;
        }

        handler.handle(context, actionIntent);
    }
}

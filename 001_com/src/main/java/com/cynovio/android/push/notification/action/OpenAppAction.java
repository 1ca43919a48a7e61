/*
 * Starts the app's launch activity if the package has one, adding FLAG_ACTIVITY_NEW_TASK because
 * the context need not be an activity. It then closes the notification and reports the action.
 */
package com.cynovio.android.push.notification.action;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

class OpenAppAction implements ActionHandler {
    @Override
    public void handle(@NonNull Context context, @NonNull NotificationActionIntent intent) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        ActionHandler.finish(context, intent, null);
    }
}

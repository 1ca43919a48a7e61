/*
 * Counts started activities to answer whether the app is in the foreground, and turns a
 * notification tap into its follow-up steps when the launched activity resumes. The provider
 * registers itself for activity callbacks in onCreate and then publishes itself in the static
 * tracker field, which isForeground reads. Activity start and stop change one shared counter. On
 * resume, the tap data is taken out of the intent. An OPENED event is sent only when the message
 * allows analytics, the click listener always hears the message, and a non-empty click action is
 * opened last.
 */
package com.cynovio.android.application;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.push.PushLog;
import com.cynovio.android.push.analytics.CynoVioPushAnalytics;
import com.cynovio.android.push.listener.PushListenerManager;
import com.cynovio.android.push.message.CynoVioPushMessage;
import com.cynovio.android.push.notification.CynoVioNotification;
import com.cynovio.android.push.notification.util.NotificationUtils;
import com.cynovio.android.util.TextUtil;

/**
 * Follows the app's activities from process start (Android creates this provider before the
 * application): the app is in the foreground while one of its activities is started. An activity
 * launched by a notification tap carries the message as tap data, which is reported here as OPENED
 * and handed to the click listener; then its click action is opened.
 */
public class ActivityLifecycleTracker extends ContentProvider implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until this provider is created, so isForeground answers false before then.
     */
    @Nullable
    private static volatile ActivityLifecycleTracker tracker;
    /**
     * Started minus stopped activities: if A starts, B starts and A stops, the count is 1 and the
     * app is still in the foreground. Android delivers these callbacks on the main thread.
     */
    private int startedActivities;

    public static boolean isForeground() {
        // Reads the volatile field once, so the null check and the count use the same instance.
        ActivityLifecycleTracker current = tracker;
        return current != null && current.startedActivities > 0;
    }

    @Override
    public boolean onCreate() {
        ((Application) getContext().getApplicationContext()).registerActivityLifecycleCallbacks(this);
        tracker = this;
        return true;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        Bundle data = activity.getIntent().getBundleExtra(CynoVioNotification.TAP_DATA_KEY);
        if (data == null) {
            return;
        }
        // The extra is removed before the message is handled, so the tap counts once even if the
        // same activity resumes again, for example after returning from another screen.
        activity.getIntent().removeExtra(CynoVioNotification.TAP_DATA_KEY);
        CynoVioPushMessage message = data.getParcelable(CynoVioNotification.TAP_MESSAGE_KEY);
        if (message != null) {
            if (message.isAnalyticsEnabled()) {
                CynoVioPushAnalytics.sendEvent(activity, CynoVioPushAnalytics.getAnalyticsEvent(activity, "OPENED", message));
            }
            PushListenerManager.getInstance().onClickNotification(message);
            // openURL is tried only for a non-empty click action. When it returns false the
            // failure is logged and nothing else happens.
            if (!TextUtil.isEmpty(message.getClickAction()) && !NotificationUtils.openURL(activity, message.getClickAction())) {
                PushLog.e("ActivityLifecycleTracker", "Failed to open url: " + message.getClickAction());
            }
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Every data operation below returns null or 0 rows; the provider is used only for its
        // lifecycle.
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}

package com.cynovio.android.push.notification.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public final class NotificationUtils {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(new Random().nextInt(1 << 24));

    private NotificationUtils() {
    }

    /**
     * A new non-negative id for a notification or a PendingIntent request code.
     */
    public static int createNewId() {
        return NEXT_ID.incrementAndGet() & Integer.MAX_VALUE;
    }

    /**
     * Opens the URL in whatever app handles it.
     *
     * @return false when no app can open it.
     */
    public static boolean openURL(@NonNull Context context, @NonNull String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

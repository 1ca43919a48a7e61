package com.cynovio.android.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * UI thread related utility class.
 */
public class UiThreadHelper {
    @Nullable
    private static Handler uiHandler;

    /**
     * Determines whether the current thread is the UI thread.
     *
     * @return Return true if the current thread is the UI thread, false otherwise.
     */
    public static boolean isOnUiThread() {
        // myLooper() is null on threads without a looper, so such threads count as not on the UI
        // thread.
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * Run the given runnable on the UI Thread.
     *
     * @param action {@link Runnable}
     */
    public static void runOnUiThread(@NonNull Runnable action) {
        // On the UI thread the action runs at once, before this method returns; from any other
        // thread it is queued and runs later.
        if (!isOnUiThread()) {
            // Lazily create a handler bound to the main looper.
            if (uiHandler == null) {
                uiHandler = new Handler(Looper.getMainLooper());
            }
            uiHandler.post(action);
        } else {
            action.run();
        }
    }

    /**
     * Run the given runnable on the UI Thread after the given delay.
     *
     * @param action {@link Runnable}
     * @param delayMillis Delay in milliseconds.
     */
    public static void runOnUiThreadDelayed(@NonNull Runnable action, long delayMillis) {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        // Always posts, even from the UI thread, so the action never runs before this method
        // returns.
        uiHandler.postDelayed(action, delayMillis);
    }
}

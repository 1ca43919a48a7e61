package com.pridalio.android.gamebase.base.permission;

import androidx.annotation.Nullable;

/**
 * Hands the one result of a permission request from the screen that asked to whoever waits for it.
 */
public class RequestResultHelper {
    public enum RequestResult { SUCCESS, FAIL, DESTROY }

    public interface Listener {
        void onResult(RequestResult result, @Nullable Exception exception);
    }

    private static Listener listener;

    public static synchronized void setListener(Listener listener) {
        RequestResultHelper.listener = listener;
    }

    /** The listener is told once; a later result finds no one waiting. */
    public static void notifyResult(RequestResult result, @Nullable Exception exception) {
        Listener waiting;
        synchronized (RequestResultHelper.class) {
            waiting = listener;
            listener = null;
        }
        if (waiting != null) {
            waiting.onResult(result, exception);
        }
    }
}

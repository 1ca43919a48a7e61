/*
 * Shows a toast from any thread: it runs directly on the main thread and is otherwise posted to
 * the main looper.
 */
package com.pridalio.android.gamebase.base.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast on the main thread, whatever thread asks.
 */
public class SimpleToast {
    public static void showToast(Context context, String message, int duration) {
        Runnable show = () -> Toast.makeText(context, message, duration).show();
        // A background thread without a looper gets null from myLooper, which differs from the
        // main looper, so it posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}

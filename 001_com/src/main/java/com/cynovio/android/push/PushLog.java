/*
 * Writes every message to the Android log under the single module tag, putting the caller's tag in
 * square brackets before the text, so d("Flow", "sent") logs "[Flow] sent" at debug level.
 */
package com.cynovio.android.push;

import android.util.Log;

/**
 * The push module's log, under the tag "CynoVioPush".
 */
public final class PushLog {
    private static final String TAG = "CynoVioPush";

    /**
     * The class has only static methods, and the private constructor keeps it from being
     * instantiated.
     */
    private PushLog() {
    }

    public static void d(String tag, String message) {
        Log.d(TAG, "[" + tag + "] " + message);
    }

    public static void i(String tag, String message) {
        Log.i(TAG, "[" + tag + "] " + message);
    }

    public static void w(String tag, String message) {
        Log.w(TAG, "[" + tag + "] " + message);
    }

    public static void e(String tag, String message) {
        Log.e(TAG, "[" + tag + "] " + message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(TAG, "[" + tag + "] " + message, throwable);
    }
}

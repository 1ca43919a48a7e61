/*
 * Thin wrapper over android.util.Log. The error variants pass the message through String.valueOf,
 * so a null message is logged as the text null.
 */
package com.pridalio.android.paycologin.log;

import android.util.Log;

public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}

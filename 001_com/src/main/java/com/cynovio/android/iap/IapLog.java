/*
 * Writes every purchase module message under one log tag and puts the caller's tag in brackets:
 * d("StoreIapService", "x") logs "[StoreIapService] x" at debug level.
 */
package com.cynovio.android.iap;

import android.util.Log;

/**
 * The purchase module's log, under the tag "CynoVioIap".
 */
final class IapLog {
    private static final String TAG = "CynoVioIap";

    private IapLog() {
    }

    static void d(String tag, String message) {
        Log.d(TAG, "[" + tag + "] " + message);
    }

    static void i(String tag, String message) {
        Log.i(TAG, "[" + tag + "] " + message);
    }

    static void w(String tag, String message) {
        Log.w(TAG, "[" + tag + "] " + message);
    }

    static void e(String tag, String message) {
        Log.e(TAG, "[" + tag + "] " + message);
    }
}

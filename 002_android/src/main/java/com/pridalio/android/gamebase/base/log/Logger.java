/*
 * Filters SDK log messages by a process-wide level and writes them to Android's log under one tag,
 * keeping the caller's tag in brackets inside the message. The level is volatile, so a setLogLevel
 * on one thread applies to the next message on any other. wtf skips the level check.
 */
package com.pridalio.android.gamebase.base.log;

import android.util.Log;

/**
 * The SDK's log, written to {@link Log} under the tag "Gamebase" when the level allows it. The
 * level uses {@link Log}'s constants; the default is {@link Log#INFO}.
 */
public final class Logger {
    private static final String TAG = "Gamebase";
    private static volatile int logLevel = Log.INFO;

    private Logger() {
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String message) {
        print(Log.VERBOSE, tag, message);
    }

    public static void d(String tag, String message) {
        print(Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        print(Log.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        print(Log.WARN, tag, message);
    }

    public static void e(String tag, String message) {
        print(Log.ERROR, tag, message);
    }

    public static void e(String tag, int code, String message) {
        print(Log.ERROR, tag, "(" + code + ") " + message);
    }

    public static void wtf(String tag, String message) {
        Log.wtf(TAG, "[" + tag + "] " + message);
    }

    private static void print(int level, String tag, String message) {
        // Log's priorities rise from VERBOSE to ERROR. With the default INFO, v and d print
        // nothing, while i, w and e print.
        if (level >= logLevel) {
            Log.println(level, TAG, "[" + tag + "] " + message);
        }
    }
}

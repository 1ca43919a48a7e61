/*
 * Writes push faults to the module log under the "PushAudit" tag as one error line of the form
 * "[category] message params", adding the throwable's stack trace when one is given. traceError
 * writes the same line as logError.
 */
package com.cynovio.android.push.audit;

import android.content.Context;

import androidx.annotation.Nullable;

import com.cynovio.android.push.PushLog;

import java.util.Map;

/**
 * Audit records of push faults: the category, the message and the fields that tell the case.
 */
public final class PushAuditLogger {
    private static final String TAG = "PushAudit";

    private PushAuditLogger() {
    }

    public static void logError(Context context, String category, String message,
                                @Nullable Map<String, String> params, @Nullable Throwable throwable) {
        // A null params map adds no trailing text; a map is appended through its toString, such as
        // " {code=104}".
        String text = "[" + category + "] " + message + (params == null ? "" : " " + params);
        if (throwable == null) {
            PushLog.e(TAG, text);
        } else {
            PushLog.e(TAG, text, throwable);
        }
    }

    public static void traceError(Context context, String category, String message,
                                  @Nullable Map<String, String> params, @Nullable Throwable throwable) {
        logError(context, category, message, params, throwable);
    }
}

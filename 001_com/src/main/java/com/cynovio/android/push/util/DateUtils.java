/*
 * Formats a date as ISO-8601 UTC with milliseconds. A new formatter is made on each call, so
 * callers share no formatter state, and Locale.US keeps the digits ASCII whatever the device
 * locale.
 */
package com.cynovio.android.push.util;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {
    private DateUtils() {
    }

    /**
     * The date as UTC time, e.g. "2024-05-01T09:30:00.000Z".
     */
    @NonNull
    public static String toStringFromUtcTime(@NonNull Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}

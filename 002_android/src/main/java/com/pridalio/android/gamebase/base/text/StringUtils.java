/*
 * Null-tolerant string helpers: a test for null or empty, and a join that turns a null list into
 * an empty string.
 */
package com.pridalio.android.gamebase.base.text;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * String helpers of the SDK.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(@Nullable String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Joins the items with ", ".
     */
    public static String listToString(@Nullable List<String> list) {
        if (list == null) {
            return "";
        }
        // An empty list also gives "", and a null element is written as "null".
        return String.join(", ", list);
    }
}

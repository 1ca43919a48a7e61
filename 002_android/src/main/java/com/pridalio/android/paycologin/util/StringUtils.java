/*
 * Null, empty and whitespace-only strings all count as blank.
 */
package com.pridalio.android.paycologin.util;

public class StringUtils {

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }
}

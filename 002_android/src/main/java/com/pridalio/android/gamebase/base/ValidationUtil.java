/*
 * Throws IllegalArgumentException with the caller's message when a value is null, or, for strings,
 * also when it is empty.
 */
package com.pridalio.android.gamebase.base;

import androidx.annotation.Nullable;

/**
 * Checks of values that throw {@link IllegalArgumentException} with the given message.
 */
public final class ValidationUtil {
    private ValidationUtil() {
    }

    public static void checkNotNull(@Nullable Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * An empty string fails, but a blank one such as " " passes.
     */
    public static void checkNotNullOrEmpty(@Nullable String value, String message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }
}

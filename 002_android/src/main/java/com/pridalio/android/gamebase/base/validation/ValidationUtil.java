package com.pridalio.android.gamebase.base.validation;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * Checks of values that answer with an error instead of throwing.
 */
public final class ValidationUtil {
    private static final String DOMAIN = "ValidationUtil";

    private ValidationUtil() {
    }

    /**
     * @return null when the value is set, else an {@link GamebaseError#INVALID_PARAMETER} error
     * that names it.
     */
    @Nullable
    public static GamebaseException checkNotNull(@Nullable Object value, String name) {
        if (value != null) {
            return null;
        }
        return GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.INVALID_PARAMETER,
                "'" + name + "' is null");
    }
}

package com.pridalio.android.gamebase.base.util;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * Tells a result's exception as success or error: no exception, or one with the code
 * {@link GamebaseError#SUCCESS}, is a success.
 */
public final class GamebaseExceptionUtil {
    private GamebaseExceptionUtil() {
    }

    public static boolean isSuccess(@Nullable GamebaseException exception) {
        return exception == null || exception.getCode() == GamebaseError.SUCCESS;
    }

    public static boolean isError(@Nullable GamebaseException exception) {
        return !isSuccess(exception);
    }
}

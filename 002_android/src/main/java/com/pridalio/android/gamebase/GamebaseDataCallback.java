package com.pridalio.android.gamebase;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * Callback of an SDK call that returns data; the exception is null on success.
 */
public interface GamebaseDataCallback<T> {
    void onCallback(@Nullable T data, @Nullable GamebaseException exception);
}

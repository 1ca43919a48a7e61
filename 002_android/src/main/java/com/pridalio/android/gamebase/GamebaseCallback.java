package com.pridalio.android.gamebase;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * Callback of an SDK call that returns no data; the exception is null on success.
 */
public interface GamebaseCallback {
    void onCallback(@Nullable GamebaseException exception);
}

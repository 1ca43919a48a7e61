/*
 * Bundles the configuration used, the launching information and the exception of one
 * initialization into an immutable holder. All three fields are public and final, and the
 * constructor sets each of them once.
 */
package com.pridalio.android.gamebase.internal.listeners;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.GamebaseConfiguration;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;

/**
 * The outcome of one initialization, as the core tells its listeners.
 */
public final class GamebaseCoreDataInitializeResult {
    public final GamebaseConfiguration configuration;
    /**
     * May be null, so readers must check it before use.
     */
    @Nullable
    public final LaunchingInfo launchingInfo;
    @Nullable
    public final GamebaseException exception;

    public GamebaseCoreDataInitializeResult(GamebaseConfiguration configuration, @Nullable LaunchingInfo launchingInfo,
                                            @Nullable GamebaseException exception) {
        this.configuration = configuration;
        this.launchingInfo = launchingInfo;
        this.exception = exception;
    }
}

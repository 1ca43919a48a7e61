/*
 * Immutable holder of three strings, made only through from().
 */
package com.pridalio.android.gamebase.error.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A required update: its message, the store page to install from and an optional detail page.
 */
public final class UpdateInfo {
    public final String message;
    public final String installUrl;
    @Nullable
    public final String detailUrl;

    private UpdateInfo(String message, String installUrl, @Nullable String detailUrl) {
        this.message = message;
        this.installUrl = installUrl;
        this.detailUrl = detailUrl;
    }

    /**
     * Passes its arguments through without checks.
     */
    public static UpdateInfo from(String message, String installUrl, @Nullable String detailUrl) {
        return new UpdateInfo(message, installUrl, detailUrl);
    }

    @NonNull
    @Override
    public String toString() {
        // Null fields print as "null", so a missing detail page shows detailUrl=null.
        return "UpdateInfo{message=" + message + ", installUrl=" + installUrl + ", detailUrl=" + detailUrl + "}";
    }
}

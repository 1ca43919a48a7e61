package com.pridalio.android.gamebase.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.log.Logger;

/**
 * Checks of the arguments and the host app that an SDK call needs.
 */
public final class ArgumentChecker {
    private static final String TAG = "ArgumentChecker";
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE
    };

    private ArgumentChecker() {
    }

    /**
     * @throws IllegalArgumentException when the value is null.
     */
    public static void checkNotNull(@Nullable Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException("'" + name + "' must not be null.");
        }
    }

    /**
     * Checks that the app holds the permissions the SDK needs. A missing one is logged, or thrown
     * as {@link IllegalStateException} when {@code throwIfInvalid} is set.
     */
    public static void validate(Context context, boolean throwIfInvalid) {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                String message = "The permission '" + permission + "' is not declared in AndroidManifest.xml.";
                if (throwIfInvalid) {
                    throw new IllegalStateException(message);
                }
                Logger.e(TAG, message);
            }
        }
    }
}

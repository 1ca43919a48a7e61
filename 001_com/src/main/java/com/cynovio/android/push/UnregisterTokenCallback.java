package com.cynovio.android.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Called with the token that was unregistered.
 */
public interface UnregisterTokenCallback {
    void onUnregister(@NonNull PushResult result, @Nullable String unregisteredToken);
}

package com.cynovio.android.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Called with the result of a token registration.
 */
public interface RegisterTokenCallback {
    void onRegister(@NonNull PushResult result, @Nullable TokenInfo tokenInfo);
}

package com.cynovio.android.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Called with the token held by the push server.
 */
public interface QueryTokenInfoCallback {
    void onQuery(@NonNull PushResult result, @Nullable TokenInfo tokenInfo);
}

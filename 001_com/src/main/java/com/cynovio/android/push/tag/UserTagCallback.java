package com.cynovio.android.push.tag;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.push.PushResult;

import java.util.Set;

/**
 * Called with the user's tag ids as the push server holds them after the request.
 */
public interface UserTagCallback {
    void onResult(@NonNull PushResult result, @Nullable Set<String> tagIds);
}

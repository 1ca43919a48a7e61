package com.cynovio.android.push.listener;

import androidx.annotation.NonNull;

/**
 * Hears a tap on a push notification's action button.
 */
public interface OnActionListener extends PushListener {
    void onAction(@NonNull PushAction action);
}

package com.cynovio.android.push.listener;

import androidx.annotation.NonNull;

import com.cynovio.android.push.message.CynoVioPushMessage;

/**
 * Hears every received push message, with whether the app was in the foreground.
 */
public interface OnReceiveMessageListener extends PushListener {
    void onReceive(@NonNull CynoVioPushMessage message, boolean isForeground);
}

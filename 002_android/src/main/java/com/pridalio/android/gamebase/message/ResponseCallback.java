package com.pridalio.android.gamebase.message;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.websocket.WebSocket;

/**
 * Receives the server's answer to one request, or the error that ended it.
 */
public interface ResponseCallback {
    void onResponse(@Nullable WebSocket socket, @Nullable ResponseMessage response, @Nullable GamebaseException exception);
}

/*
 * Receives a connect attempt's socket and its error, which may be null.
 */
package com.pridalio.android.gamebase.base.websocket;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseException;

public interface ConnectCallback {
    void onConnect(WebSocket socket, @Nullable GamebaseException error);
}

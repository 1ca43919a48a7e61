package com.pridalio.android.gamebase.base.websocket;

/**
 * A text WebSocket that reports its events to one listener.
 */
public interface WebSocket {

    interface Listener {
        void onConnected(WebSocket socket);

        void onMessage(WebSocket socket, String message);

        void onDisconnected(WebSocket socket, int code, String reason);

        void onError(WebSocket socket, Exception error);
    }

    void setListener(Listener listener);

    String getName();

    /**
     * Starts connecting and returns at once. The attempt ends in exactly one onConnected or
     * onError, at the latest when the timeout passes.
     */
    void connect(String url, long timeoutMillis);

    void disconnect();

    boolean isConnected();

    void send(String text);
}

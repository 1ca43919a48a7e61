/*
 * Adapts a Java-WebSocket client to the WebSocket interface and forwards its events to one
 * listener. connect builds a client per call, tracks that attempt with two flags and a timeout on
 * a shared timer thread, and only then starts connecting. disconnect, isConnected and send act on
 * whichever client was stored last. setListener must run before connect, because every callback
 * reads listener.
 */
package com.pridalio.android.gamebase.websocket;

import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.websocket.WebSocket;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link WebSocket} over the Java-WebSocket client. Each connect opens a new client; the attempt
 * ends in exactly one onConnected or onError, at the latest when its timeout passes.
 */
public class DefaultWebSocket implements WebSocket {
    private static final String TAG = "DefaultWebSocket";
    /**
     * One daemon thread serves the timeouts of every instance, and because it is a daemon it does
     * not keep the process alive.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, TAG + "-timer");
        thread.setDaemon(true);
        return thread;
    });

    private volatile Listener listener;
    private volatile org.java_websocket.client.WebSocketClient client;

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void connect(String url, long timeoutMillis) {
        // settled is set by whichever of open, close, error or timeout comes first for this
        // attempt. opened records that the handshake finished, so later close and error events are
        // treated as those of a live connection.
        final AtomicBoolean settled = new AtomicBoolean(false);
        final AtomicBoolean opened = new AtomicBoolean(false);
        final org.java_websocket.client.WebSocketClient newClient;
        try {
            newClient = new org.java_websocket.client.WebSocketClient(new URI(url), new Draft_6455(), null, (int) timeoutMillis) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    opened.set(true);
                    if (settled.compareAndSet(false, true)) {
                        listener.onConnected(DefaultWebSocket.this);
                    }
                }

                @Override
                public void onMessage(String message) {
                    listener.onMessage(DefaultWebSocket.this, message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // A close before anything settled means the connection never opened, so it is
                    // reported as an error. After an open it is a disconnect, and after a timeout
                    // it is not reported again.
                    if (settled.compareAndSet(false, true)) {
                        listener.onError(DefaultWebSocket.this, new Exception("code: " + code + ", reason: " + reason));
                    } else if (opened.get()) {
                        listener.onDisconnected(DefaultWebSocket.this, code, reason);
                    }
                }

                @Override
                public void onError(Exception ex) {
                    // Errors are reported when they settle the attempt or arrive on an open
                    // connection; once the attempt has settled without opening, later errors are
                    // dropped.
                    if (settled.compareAndSet(false, true) || opened.get()) {
                        listener.onError(DefaultWebSocket.this, ex);
                    }
                }
            };
        } catch (Exception e) {
            // A malformed URL fails here, before any timer is set and without replacing the stored
            // client.
            listener.onError(this, e);
            return;
        }
        client = newClient;
        // The task closes newClient rather than the field, so a timeout from an earlier attempt
        // cannot close a later client. For example, with 5000 ms and no open by then, the client
        // is closed and onError receives a SocketTimeoutException.
        timer.schedule(() -> {
            if (settled.compareAndSet(false, true)) {
                Logger.w(TAG, "connect(" + url + ") timed out after " + timeoutMillis + " ms");
                newClient.close();
                listener.onError(DefaultWebSocket.this, new SocketTimeoutException("connect timed out"));
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
        newClient.connect();
    }

    @Override
    public void disconnect() {
        org.java_websocket.client.WebSocketClient current = client;
        if (current != null) {
            current.close();
        }
    }

    @Override
    public boolean isConnected() {
        org.java_websocket.client.WebSocketClient current = client;
        return current != null && current.isOpen();
    }

    @Override
    public void send(String text) {
        try {
            client.send(text);
        } catch (Exception e) {
            listener.onError(this, e);
        }
    }
}

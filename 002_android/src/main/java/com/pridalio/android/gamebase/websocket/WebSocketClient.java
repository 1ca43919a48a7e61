/*
 * Wraps a WebSocket so callers can send JSON requests and get each response back by transaction
 * id. send builds the request envelope and registers the callback, then sendText connects on
 * demand through a single-threaded executor before writing the text. The listener sends server
 * pushes to NetworkManager and other messages to the callback waiting under their transaction id.
 * A disconnect or error fails every pending request. A one-permit semaphore lets only one connect
 * attempt run at a time; it is released when the socket is already connected, or by onConnected or
 * onError.
 */
package com.pridalio.android.gamebase.websocket;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.NetworkManager;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.JsonUtil;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.websocket.ConnectCallback;
import com.pridalio.android.gamebase.base.websocket.WebSocket;
import com.pridalio.android.gamebase.message.GamebaseRequest;
import com.pridalio.android.gamebase.message.ResponseCallback;
import com.pridalio.android.gamebase.message.ResponseMessage;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketClient {
    private final String url;
    private final WebSocket socket;
    private final WebSocket.Listener listener;

    /**
     * All connect work runs on this one thread, so a connect waiting for the permit holds up every
     * task queued after it.
     */
    private final ExecutorService executor;
    /**
     * Maps transaction id to callback. Every path takes an entry out with remove, so each callback
     * fires at most once: by a response, by a connect error in sendText, or by failAllRequests.
     */
    private final Map<String, ResponseCallback> pendingRequests;
    private final Semaphore connectPermit;
    /**
     * Guards every call on the socket and the connectCallback handoff between the executor thread
     * and listener callbacks.
     */
    private final Object lock;
    /**
     * Set by connect while an attempt is in flight, and cleared by onConnected or onError once the
     * attempt has been answered.
     */
    private ConnectCallback connectCallback;

    private WebSocketClient(@NonNull String url, @NonNull WebSocket socket) {
        this.listener = new ClientListener();
        this.executor = Executors.newSingleThreadExecutor();
        this.pendingRequests = new ConcurrentHashMap<>();
        this.connectPermit = new Semaphore(1);
        this.lock = new Object();
        this.url = url;
        this.socket = socket;
        this.socket.setListener(listener);
    }

    /**
     * A SocketTimeoutException maps to SOCKET_RESPONSE_TIMEOUT and anything else to SOCKET_ERROR,
     * including a null exception, since instanceof is false for null. trackingTime records the
     * current epoch milliseconds as a string.
     */
    private static GamebaseException createError(String domain, Exception e) {
        GamebaseException error = e instanceof SocketTimeoutException ?
                GamebaseError.newError(domain, GamebaseError.SOCKET_RESPONSE_TIMEOUT, e) :
                GamebaseError.newError(domain, GamebaseError.SOCKET_ERROR, e);
        error.putExtra("trackingTime", System.currentTimeMillis() + "");
        return error;
    }

    @SuppressWarnings("ConstantConditions")
    private void failAllRequests(Exception e) {
        Logger.d("WebSocketClient", "notifyDisconnectedAllRequests: " + pendingRequests.size());
        // Uses the value returned by remove, so a callback already taken by dispatchResponse or
        // sendText on another thread is not called a second time.
        for (String key : pendingRequests.keySet()) {
            ResponseCallback callback = pendingRequests.remove(key);
            if (callback != null) {
                callback.onResponse(socket, null, createError("com.pridalio.android.gamebase.websocket.WebSocketClient", e));
            }
        }
    }

    public void connect(@Nullable ConnectCallback callback) {
        Logger.d("WebSocketClient", "connect(" + url + ")");
        // The permit is acquired on the executor thread and blocks until an earlier attempt has
        // been answered by the listener.
        this.executor.execute(() -> {
            try {
                connectPermit.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // When already connected, the callback gets a null error at once and the permit is
            // given back straight away, since no listener event will follow.
            if (isConnected()) {
                Logger.d("WebSocketClient", "[" + socket.getName() + "] The socket is already connected.");

                if (callback != null) {
                    callback.onConnect(socket, null);
                }
                connectPermit.release();
                return;
            }

            // Storing the callback and starting the connection under one lock means a quick
            // onConnected or onError always finds the callback. The socket receives 5000 ms as its
            // connect limit.
            synchronized (lock) {
                connectCallback = callback;
                socket.connect(url, 5000L);
            }
        });
    }

    public void disconnect() {
        Logger.d("WebSocketClient", "disconnect()");
        if (socket != null) {
            synchronized (lock) {
                socket.disconnect();
            }
        }
    }

    /**
     * A socket that is null counts as not connected; otherwise the state is read under the lock,
     * so it does not race a connect or disconnect.
     */
    public boolean isConnected() {
        if (socket == null) {
            return false;
        } else {
            synchronized (lock) {
                return socket.isConnected();
            }
        }
    }

    public void send(@NonNull GamebaseRequest request, @Nullable ResponseCallback callback) {

        Logger.d("WebSocketClient", "send()");

        // ConcurrentHashMap does not accept null values
        if (callback != null) {
            // The callback is registered before anything is sent, so a response that arrives
            // quickly still finds it.
            pendingRequests.put(request.getTransactionId(), callback);
        }
        Map<String, Object> parameters = request.getParameters();
        Map<String, Object> headers = request.getHeaders();
        Map<String, Object> payload = request.getPayload();
        headers = headers == null ? new HashMap<>() : headers;
        // Every request carries its transaction id as a header, and the server's response is
        // matched back to the callback by that id.
        headers.put("X-TCGB-Transaction-Id", request.getTransactionId());

        JSONObject jsonRequest = new JSONObject();
        // putOpt leaves out null values. Parameters and headers are nested as JSON objects, while
        // the payload is stored as a JSON string, so {"a":1} appears as "payload":"{\"a\":1}". If
        // building the envelope throws, nothing is sent and the callback stays pending until a
        // disconnect or error fails it.
        try {
            jsonRequest.putOpt("productId", request.getProductId());
            jsonRequest.putOpt("apiId", request.getApiId());
            jsonRequest.putOpt("version", request.getVersion());
            jsonRequest.putOpt("appId", request.getAppId());
            jsonRequest.putOpt("parameters", JsonUtil.toJSONObject(parameters));
            jsonRequest.putOpt("headers", JsonUtil.toJSONObject(headers));
            jsonRequest.putOpt("payload", JsonUtil.toJSONString(payload));
            sendText(jsonRequest.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendText(String text, @Nullable ResponseCallback callback) {
        Logger.d("WebSocketClient", "send(" + text + ")");

        // Two executor hops: this task queues connect's task behind itself, and the text goes out
        // only when the connect callback reports no error. A callback passed here without being
        // registered by send gets no connect error, because removing it from pendingRequests
        // returns false.
        this.executor.execute(() -> {
            connect((connectedSocket, error) -> {
                if (error == null) {
                    synchronized (lock) {
                        socket.send(text);
                    }
                } else {
                    // Taken out of the pending requests, so the failAllRequests that follows the
                    // connect error does not call it a second time.
                    if (callback != null && pendingRequests.values().remove(callback)) {
                        callback.onResponse(connectedSocket, null, error);
                    }
                }
            });
        });

    }

    public WebSocket getSocket() {
        return socket;
    }

    public String getSocketName() {
        return socket.getName();
    }

    private class ClientListener implements WebSocket.Listener {
        final WebSocketClient client;

        private ClientListener() {
            this.client = WebSocketClient.this;
        }

        @Override
        public void onConnected(WebSocket socket) {
            Logger.d("WebSocketClient", "[" + socket.getName() + "] onConnected");

            // Acts only when a connect attempt is waiting. It answers that attempt, clears the
            // callback and releases the permit so the next queued connect can proceed.
            synchronized (lock) {
                if (connectCallback != null) {
                    connectCallback.onConnect(socket, null);
                    connectCallback = null;
                    connectPermit.release();
                }
            }
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
            Logger.d("WebSocketClient", "[" + socket.getName() + "] onMessage(" + message + ")");

            try {
                // Messages that fail to parse as JSON are dropped after printing the stack trace.
                final ResponseMessage responseMessage = new ResponseMessage(message);
                if (responseMessage.isServerPush()) {
                    dispatchPush(socket, responseMessage);
                } else {
                    dispatchResponse(socket, responseMessage);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(WebSocket socket, int code, String reason) {
            Logger.d("WebSocketClient", "[" + socket.getName() + "] onDisconnected(" + code + ") reason: " + reason);

            // Fails every pending request with the close code and reason, but does not answer a
            // waiting connect callback or release the permit.
            failAllRequests(new Exception("code: " + code + ", reason: " + reason));
        }

        @Override
        public void onError(WebSocket socket, Exception error) {
            if (error != null) {
                String message = error.getMessage();
                Logger.e("WebSocketClient", "WebSocket Error is occured.(message: " + message + ")");
            }

            // 먼저 Connect Callback 호출
            synchronized (lock) {
                // The connect callback hears the error first. In sendText's failure path it
                // removes its own request, so the failAllRequests call below does not fail that
                // request a second time.
                if (connectCallback != null) {
                    GamebaseException exception = createError("com.pridalio.android.gamebase.websocket.WebSocketClient", error);
                    connectCallback.onConnect(socket, exception);
                    connectCallback = null;

                    connectPermit.release();
                }
            }

            failAllRequests(error);
        }

        private void dispatchPush(WebSocket socket, ResponseMessage message) {
            NetworkManager.getInstance().onServerPush(message);
        }

        private void dispatchResponse(WebSocket socket, ResponseMessage message) {
            String key = message.getTransactionId();

            // Without a transaction id, a message that is not a push cannot be matched to a
            // callback, so it is logged and dropped.
            if (key == null) {
                Logger.e("WebSocketClient", "The TransactionId is null, but it is not server push.");

                return;
            }

            if (client.pendingRequests.containsKey(key) == false) {
                Logger.e("WebSocketClient", "The TransactionId is " + key + ", but there is no callback method corresponding this transactionId");

                return;
            }

            // The null check covers a failAllRequests on another thread that removed the entry
            // after containsKey returned true.
            ResponseCallback callback = client.pendingRequests.remove(key);
            if (callback == null) {
                return;
            }
            callback.onResponse(socket, message, null);
        }
    }

    public final static class Builder {
        String url;
        WebSocket socket;

        public Builder setUrl(@NonNull String url) {
            this.url = url;
            return this;
        }

        public Builder setSocket(@NonNull WebSocket socket) {
            this.socket = socket;
            return this;
        }

        /**
         * A socket left unset defaults to DefaultWebSocket. The url is passed through without a
         * check and is used only when connecting.
         */
        public WebSocketClient build() {
            if (socket == null) {
                socket = new DefaultWebSocket();
            }

            return new WebSocketClient(url, socket);
        }
    }
}

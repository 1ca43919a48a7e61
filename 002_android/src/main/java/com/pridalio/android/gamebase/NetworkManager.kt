/*
 * Owns one WebSocket client to the game server and sends requests through it. initialize builds
 * the client and must come before connect or request, which otherwise answer with a
 * not-initialized error. request wraps each callback so that the server's answer and a scheduled
 * timeout race and only the first is delivered. The two generic request overloads sit on top of it
 * and turn a response into the request's own parsed type or an error.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.async.Either
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.websocket.ConnectCallback
import com.pridalio.android.gamebase.message.GamebaseRequest
import com.pridalio.android.gamebase.message.ResponseCallback
import com.pridalio.android.gamebase.message.ResponseMessage
import com.pridalio.android.gamebase.message.ResponseParser
import com.pridalio.android.gamebase.serverpush.kickout.KickoutObservable
import com.pridalio.android.gamebase.util.runOnMainThread
import com.pridalio.android.gamebase.websocket.DefaultWebSocket
import com.pridalio.android.gamebase.websocket.WebSocketClient
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The channel to the game server. Every answer, error and timeout (code 101) reaches its callback
 * once, on the main thread.
 */
class NetworkManager private constructor() {
    private var serverUrl: String? = null
    private var client: WebSocketClient? = null
    private var scheduler: ScheduledExecutorService? = null

    @Synchronized
    fun initialize(serverUrl: String?, scheduler: ScheduledExecutorService) {
        // The scheduler is taken on every call, even when the client is kept.
        this.scheduler = scheduler
        // Calling again with the same URL keeps the current client and its connection; a new URL
        // disconnects the old client before replacing it. A null URL is built as an empty one.
        if (client != null && serverUrl == this.serverUrl) {
            return
        }
        client?.disconnect()
        this.serverUrl = serverUrl
        client = WebSocketClient.Builder().setUrl(serverUrl ?: "").setSocket(DefaultWebSocket()).build()
    }

    fun connect(callback: ConnectCallback) {
        val current = client ?: return callback.onConnect(null, notInitializedError())
        // The client's connect result is moved to the main thread before the callback sees it.
        current.connect { socket, error -> runOnMainThread { callback.onConnect(socket, error) } }
    }

    /**
     * Closes the socket; the next request connects again.
     */
    fun disconnect() {
        client?.disconnect()
    }

    fun request(request: GamebaseRequest, callback: ResponseCallback?) {
        // One flag per request: compareAndSet lets the first of answer, error or timeout through
        // and drops the rest. With a 10 s timeout and an answer after 3 s, the answer is delivered
        // and the timer firing at 10 s finds the flag set and does nothing.
        val done = AtomicBoolean(false)
        val once = ResponseCallback { socket, response, error ->
            if (done.compareAndSet(false, true)) {
                runOnMainThread { callback?.onResponse(socket, response, error) }
            }
        }
        val current = client ?: return once.onResponse(null, null, notInitializedError())
        // With no scheduler set there is no timeout, and the callback waits only on the client.
        scheduler?.schedule({
            once.onResponse(current.socket, null, GamebaseError.newErrorWithAppendMessage(DOMAIN,
                GamebaseError.SOCKET_RESPONSE_TIMEOUT, "no answer to $request in ${request.timeoutSeconds} s"))
        }, request.timeoutSeconds.toLong(), TimeUnit.SECONDS)
        current.send(request, once)
    }

    fun <R, T> request(request: R, callback: (T?, GamebaseException?) -> Unit)
            where R : GamebaseRequest, R : ResponseParser<T> {
        request(request) { result: Either<GamebaseException, T> ->
            when (result) {
                is Either.Left -> callback(null, result.value)
                is Either.Right -> callback(result.value, null)
            }
        }
    }

    fun <R, T> request(request: R, callback: (Either<GamebaseException, T>) -> Unit)
            where R : GamebaseRequest, R : ResponseParser<T> {
        request(request, ResponseCallback { _, response, error ->
            val failure = error ?: response!!.getError(request.javaClass.name, request.apiId)
            if (failure != null) {
                callback(Either.left(failure))
                return@ResponseCallback
            }
            // A parse that throws is turned into an INVALID_JSON_FORMAT error instead of reaching
            // the caller.
            val parsed = try {
                Either.right<GamebaseException, T>(request.parse(response!!))
            } catch (e: Exception) {
                Either.left(GamebaseError.newError(request.javaClass.name, GamebaseError.INVALID_JSON_FORMAT, e))
            }
            callback(parsed)
        })
    }

    fun onServerPush(message: ResponseMessage) {
        Logger.d(TAG, "onServerPush($message)")
        // Only kickout pushes are acted on, on the main thread; any other type is logged and
        // dropped.
        when (message.serverPushType) {
            KickoutObservable.PUSH_TYPE -> runOnMainThread { KickoutObservable.getInstance().onKickout(message) }
            else -> Logger.w(TAG, "Unknown server push: ${message.serverPushType}")
        }
    }

    private fun notInitializedError(): GamebaseException =
        GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.NOT_INITIALIZED, "NetworkManager is not initialized.")

    companion object {
        private const val TAG = "NetworkManager"
        private const val DOMAIN = "com.pridalio.android.gamebase.NetworkManager"
        private val instance = NetworkManager()

        @JvmStatic
        fun getInstance(): NetworkManager = instance
    }
}

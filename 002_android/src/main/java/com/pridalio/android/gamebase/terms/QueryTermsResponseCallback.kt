/*
 * Bridges a socket response callback to a suspended coroutine by resuming its continuation once
 * per response with a SuspendResult.
 */
package com.pridalio.android.gamebase.terms

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.coroutine.SuspendResult
import com.pridalio.android.gamebase.base.websocket.WebSocket
import com.pridalio.android.gamebase.message.ResponseCallback
import com.pridalio.android.gamebase.message.ResponseMessage
import com.pridalio.android.gamebase.protocol.QueryTermsRequest
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes with the server's answer as JSON text, or with the error.
 */
internal class QueryTermsResponseCallback(
    private val continuation: Continuation<SuspendResult<GamebaseException, String>>,
    private val request: QueryTermsRequest,
) : ResponseCallback {
    override fun onResponse(socket: WebSocket?, response: ResponseMessage?, exception: GamebaseException?) {
        // A transport exception wins, and only without one is the response read; getError, keyed
        // by the request's class name and apiId, yields the server's error or null.
        val error = exception ?: response!!.getError(request.javaClass.name, request.apiId)
        continuation.resume(if (error != null) SuspendResult.Failure(error) else SuspendResult.Success(response.toString()))
    }
}

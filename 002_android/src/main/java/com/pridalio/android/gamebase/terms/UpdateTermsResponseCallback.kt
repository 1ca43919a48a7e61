/*
 * Turns the socket response for a terms update into a single resume of a suspended coroutine,
 * carrying either an exception or null.
 */
package com.pridalio.android.gamebase.terms

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.websocket.WebSocket
import com.pridalio.android.gamebase.message.ResponseCallback
import com.pridalio.android.gamebase.message.ResponseMessage
import com.pridalio.android.gamebase.protocol.UpdateTermsRequest
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes with null when the server stored the answers, else with the error.
 */
internal class UpdateTermsResponseCallback(
    private val continuation: Continuation<GamebaseException?>,
    private val request: UpdateTermsRequest,
) : ResponseCallback {
    override fun onResponse(socket: WebSocket?, response: ResponseMessage?, exception: GamebaseException?) {
        // The exception passed in takes priority; otherwise the response's error for this
        // request's class name and apiId becomes the result, and it is null when there is none.
        continuation.resume(exception ?: response!!.getError(request.javaClass.name, request.apiId))
    }
}

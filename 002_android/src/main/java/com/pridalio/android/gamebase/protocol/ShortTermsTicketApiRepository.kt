/*
 * Wraps one server call in a suspend function. createShortTermsTicket builds the request from the
 * user id, purpose and expiry, sends it through NetworkManager, and resumes the coroutine with a
 * Result. Result holds either a Ticket or a Failure, and fold passes it to one of two lambdas.
 */
package com.pridalio.android.gamebase.protocol

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.NetworkManager
import com.pridalio.android.gamebase.auth.ticket.data.ShortTermsTicketRequestInfo
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.message.GamebaseRequest
import com.pridalio.android.gamebase.message.ResponseCallback
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Asks the game server for a short-term ticket that identifies the user to the customer-service
 * page ("ticket"/"issueShortTermsTicket", answer field "ticket").
 */
class ShortTermsTicketApiRepository(private val network: NetworkManager = NetworkManager.getInstance()) {

    class Ticket(val ticket: String?)

    class Failure(private val error: GamebaseException) {
        val errorCode: Int? get() = error.code

        fun toJson() = JSONObject(error.toJsonString())
    }

    /**
     * Built with exactly one of ticket or failure set. fold picks onSuccess when a ticket is
     * present and otherwise treats the result as a failure.
     */
    class Result(private val ticket: Ticket?, private val failure: Failure?) {
        fun fold(onSuccess: (Ticket) -> Unit, onFailure: (Failure) -> Unit) =
            if (ticket != null) onSuccess(ticket) else onFailure(failure!!)
    }

    suspend fun createShortTermsTicket(requestInfo: ShortTermsTicketRequestInfo): Result = suspendCoroutine { continuation ->
        val systemInfo = GamebaseSystemInfo.getInstance()
        val request = GamebaseRequest("ticket", "issueShortTermsTicket", systemInfo.serverApiVersion, systemInfo.appId, Gamebase.getAccessToken())
        request.putParameter("userId", requestInfo.userId)
        request.putPayload("purpose", requestInfo.purpose)
        request.putPayload("expiresIn", requestInfo.expiresIn)
        network.request(request, ResponseCallback { _, response, exception ->
            val error = exception ?: response!!.getError(ShortTermsTicketApiRepository::class.java.name, request.apiId)
            continuation.resume(
                if (error != null) Result(null, Failure(error))
                else Result(Ticket(response!!.json.optString("ticket", null)), null)
            )
        })
    }
}

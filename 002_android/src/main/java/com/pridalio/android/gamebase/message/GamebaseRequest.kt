package com.pridalio.android.gamebase.message

import java.util.UUID

/**
 * One call to the game server: the API it names, its parameters, headers and payload. The server
 * answers under the same transaction id.
 */
open class GamebaseRequest @JvmOverloads constructor(
    val productId: String,
    val apiId: String,
    val version: String?,
    val appId: String?,
    accessToken: String? = null,
    val timeoutSeconds: Int = DEFAULT_TIMEOUT_SECONDS
) {
    val transactionId: String = UUID.randomUUID().toString()
    val parameters: MutableMap<String, Any?> = HashMap()
    val headers: MutableMap<String, Any?> = HashMap()
    val payload: MutableMap<String, Any?> = HashMap()

    init {
        accessToken?.let { headers[ACCESS_TOKEN_HEADER] = it }
    }

    fun putParameter(key: String, value: Any?) {
        parameters[key] = value
    }

    fun putPayload(key: String?, value: Any?) {
        key?.let { payload[it] = value }
    }

    override fun toString(): String = "$productId/$apiId($transactionId)"

    companion object {
        const val ACCESS_TOKEN_HEADER = "X-TCGB-Access-Token"
        const val DEFAULT_TIMEOUT_SECONDS = 10
    }
}

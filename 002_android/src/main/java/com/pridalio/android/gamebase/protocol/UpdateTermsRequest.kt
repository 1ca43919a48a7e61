/*
 * Builds the "tos" "updateTerms" request with the server API version, app id and current access
 * token. termsSeq and userId become parameters, and every top-level key of payload is copied into
 * the request payload.
 */
package com.pridalio.android.gamebase.protocol

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.message.GamebaseRequest
import org.json.JSONObject

class UpdateTermsRequest(termsSeq: Int, userId: String, payload: JSONObject) : GamebaseRequest(
    "tos",
    "updateTerms",
    GamebaseSystemInfo.getInstance().serverApiVersion, GamebaseSystemInfo.getInstance().appId,
    Gamebase.getAccessToken(), 5
) {

    init {
        putParameter("termsSeq", termsSeq)
        putParameter("userId", userId)

        // Copies only the top-level keys; a nested value is passed on as its JSON object.
        val keys: Iterator<String?> = payload.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value: Any? = payload[key]
            putPayload(key, value)
        }
    }

    companion object
}

package com.pridalio.android.gamebase.event

import com.pridalio.android.gamebase.base.GamebaseException
import org.json.JSONObject

/**
 * Told when an agreement kept offline could not be sent at login; the agreement is then dropped.
 */
fun interface TermsUpdateFailureListener : TermsListener {
    fun onTermsUpdateFailure(termsSeq: Int, termsVersion: String, payload: JSONObject, error: GamebaseException)
}

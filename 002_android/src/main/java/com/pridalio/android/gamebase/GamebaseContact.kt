/*
 * Builds the customer-service URL and can show it in the SDK's web view. Each launching update
 * replaces csUrl. contactWithoutActivity rejects an empty csUrl at once. Otherwise, on a
 * coroutine, it asks the game server for a short-term ticket when a user is logged in, puts userId
 * and ticket into the parameters, and hands off to requestContactURLInternal. openContact puts a
 * one-view-at-a-time guard around that and opens the resulting URL. The guard is released on an
 * error or when the view closes.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import com.pridalio.android.gamebase.auth.ticket.data.ShortTermsTicketRequestInfo
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.coroutine.GamebaseCoroutine
import com.pridalio.android.gamebase.contact.ContactConfiguration
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.listener.LaunchingInfoListener
import com.pridalio.android.gamebase.protocol.ShortTermsTicketApiRepository
import com.pridalio.android.gamebase.ticket.TicketExpiration
import com.pridalio.android.gamebase.util.runOnMainThread
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The customer-service page: its URL (launching's csUrl with the SDK's parameters and, for a
 * logged-in user, a short-term ticket from the game server) and the web view that shows it.
 */
class GamebaseContact(private val network: NetworkManager) : LaunchingInfoListener {
    /**
     * Volatile so that a value written during a launching update is visible to whichever thread
     * later calls contactWithoutActivity.
     */
    @Volatile
    private var csUrl: String? = null
    /**
     * True from the moment openContact claims it until either an error or the web view's close
     * callback clears it.
     */
    private val viewShown = AtomicBoolean(false)

    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        csUrl = launchingInfo.csUrl
    }

    fun contactWithoutActivity(configuration: ContactConfiguration, callback: GamebaseDataCallback<String>) {
        // A local copy, so the empty check and the later use see the same URL even if a launching
        // update replaces it in between.
        val csUrl = csUrl
        if (csUrl.isNullOrEmpty()) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.UI_CONTACT_FAIL_INVALID_URL, "'csUrl' is empty."))
            return
        }
        GamebaseCoroutine.launch("GamebaseContact.requestContactURL") {
            val parameters = mutableMapOf<String, String>()
            val userId = Gamebase.getUserID()
            if (!userId.isNullOrEmpty()) {
                var failure: GamebaseException? = null
                // No user id means no ticket request: the parameter map stays empty and the URL is
                // built without userId or ticket.
                val requestInfo = ShortTermsTicketRequestInfo(userId, "openContact", TicketExpiration.adjust(10))
                // On success userId is always added, but ticket only when the response carries
                // one. On failure the error message carries the server error's JSON.
                ShortTermsTicketApiRepository(network).createShortTermsTicket(requestInfo).fold(onSuccess = {
                    parameters["userId"] = userId
                    it.ticket?.let { ticket -> parameters["ticket"] = ticket }
                }, onFailure = {
                    failure = GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.UI_CONTACT_FAIL_ISSUE_SHORT_TERM_TICKET, it.toJson().toString())
                })
                // A failed ticket request ends the coroutine before any URL is built, and the
                // error goes to the callback on the main thread.
                failure?.let { runOnMainThread { callback.onCallback(null, it) }; return@launch }
            }
            // The value returned by requestContactURLInternal is invoked with this coroutine's
            // receiver.
            requestContactURLInternal(CS_TYPE, configuration, parameters, csUrl, callback)(this)
        }
    }

    fun openContact(activity: Activity, configuration: ContactConfiguration, callback: GamebaseCallback) {
        // A second call made while a view is claimed fails at once and leaves the first view and
        // its guard untouched.
        if (!viewShown.compareAndSet(false, true)) {
            callback.onCallback(GamebaseError.newError(DOMAIN, GamebaseError.UI_CONTACT_FAIL_ANDROID_DUPLICATED_VIEW))
            return
        }
        contactWithoutActivity(configuration) { url, e ->
            if (e != null) {
                // The guard is cleared before the callback runs, so the callback may call
                // openContact again.
                viewShown.set(false)
                callback.onCallback(e)
            } else {
                // The guard stays set while the web view is open and is cleared only by the close
                // callback below.
                Gamebase.WebView.showWebView(activity, url!!, null, { closeError ->
                    viewShown.set(false)
                    callback.onCallback(closeError)
                }, null, null)
            }
        }
    }

    companion object {
        private const val DOMAIN = "com.pridalio.android.gamebase.GamebaseContact"
        private const val CS_TYPE = "GAMEBASE"
    }
}

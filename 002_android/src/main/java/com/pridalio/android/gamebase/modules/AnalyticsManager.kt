/*
 * Sends game user data and level-up events as fire-and-forget requests. It keeps the latest game
 * user data in a volatile field that others can read. The data last from setGameUserData until
 * initialize, dispose, or an auth token update without a user id clears them. Each request carries
 * the current access token and user id. Failures are only logged and passed to the internal
 * report, never returned to the caller.
 */
package com.pridalio.android.gamebase.modules

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseConfiguration
import com.pridalio.android.gamebase.GamebaseInternalReport
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.NetworkManager
import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.message.GamebaseRequest
import com.pridalio.android.gamebase.message.ResponseCallback
import com.pridalio.android.gamebase.observer.AuthTokenObserver

/**
 * Sends the player's game data and level-ups to the game server (product "analytics") for the
 * logged-in user. The game user data are kept for the purchase payload until logout.
 */
class AnalyticsManager(private val network: NetworkManager?) : AuthTokenObserver() {
    @Volatile
    var gameUserData: GameUserData? = null
        private set

    @Volatile
    private var internalReport: GamebaseInternalReport? = null

    /** A new session starts without game user data. */
    fun initialize(configuration: GamebaseConfiguration) {
        Logger.d(TAG, "initialize(${configuration.appId})")
        // Clears the data of a previous session so they do not carry into the next one.
        gameUserData = null
    }

    fun setInternalReport(internalReport: GamebaseInternalReport?) {
        this.internalReport = internalReport
    }

    fun dispose() {
        internalReport = null
        gameUserData = null
    }

    fun setGameUserData(data: GameUserData) {
        // Stored before sending, so the data are kept even when the request fails.
        gameUserData = data
        send("setGameUserData", data.toMap())
    }

    fun traceLevelUp(data: LevelUpData) {
        send("levelUp", mapOf("userLevel" to data.userLevel, "levelUpTime" to data.levelUpTime))
    }

    override fun onAuthTokenUpdate(authToken: AuthToken?, idPCode: String?, thirdIdPCode: String?) {
        // A null token and a null or empty user id all count as logged out, as after logout or
        // withdrawal.
        if (authToken?.userId.isNullOrEmpty()) {
            gameUserData = null
        }
    }

    private fun send(apiId: String, payload: Map<String, Any?>) {
        val request = GamebaseRequest(
            "analytics", apiId, GamebaseSystemInfo.getInstance().serverApiVersion,
            GamebaseSystemInfo.getInstance().appId, Gamebase.getAccessToken()
        )
        request.putParameter("userId", Gamebase.getUserID())
        payload.forEach { (key, value) -> request.putPayload(key, value) }
        // With no network manager nothing is sent and nothing is reported.
        network?.request(request, ResponseCallback { _, response, exception ->
            val error = exception ?: response?.getError(DOMAIN, apiId)
            if (error != null) {
                Logger.w(TAG, "$apiId failed : $error")
                internalReport?.report("AnalyticsManager.$apiId", error.message, error)
            }
        })
    }

    companion object {
        private const val TAG = "AnalyticsManager"
        private const val DOMAIN = "com.pridalio.android.gamebase.modules.AnalyticsManager"
    }
}

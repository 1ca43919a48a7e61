/*
 * Runs the terms-agreement flow: it shows the terms page in a web view, reads the user's choices
 * from a custom-scheme redirect, and either sends them to the server or stores them encrypted when
 * no user ID exists yet. Launching-info updates supply the terms URL and whether terms must be
 * shown. An auth-token update that carries a user ID sends any stored agreement. All shared state
 * lives in atomics and a copy-on-write set, because callbacks and coroutines touch it. A send
 * failure for an agreement restored at construction is reported once to failure listeners.
 */
package com.pridalio.android.gamebase.terms

import android.app.Activity

import androidx.annotation.VisibleForTesting

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseInternalReport
import com.pridalio.android.gamebase.GamebaseWebViewConfiguration
import com.pridalio.android.gamebase.NetworkManager
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.coroutine.GamebaseCoroutine
import com.pridalio.android.gamebase.base.coroutine.SuspendResult
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.util.GamebaseExceptionUtil
import com.pridalio.android.gamebase.codec.TermsDecoder
import com.pridalio.android.gamebase.event.TermsListener
import com.pridalio.android.gamebase.event.TermsUpdateFailureListener
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.listener.LaunchingInfoListener
import com.pridalio.android.gamebase.observer.AuthTokenObserver
import com.pridalio.android.gamebase.protocol.QueryTermsRequest
import com.pridalio.android.gamebase.protocol.UpdateTermsRequest
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult
import com.pridalio.android.gamebase.terms.data.GamebaseTermsContent

import java.net.URI
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.suspendCoroutine

import org.json.JSONArray
import org.json.JSONObject

/**
 * Null constructor arguments keep the defaults (sequence -1, no version, no payload). A non-null
 * payload also sets updatePending, so that the first failed send of that restored payload is
 * reported to listeners.
 */
internal class GamebaseTerms(
    private val network: NetworkManager,
    termsSeq: Int? = null,
    termsVersion: String? = null,
    updateTermsPayload: String? = null,
) : AuthTokenObserver(), LaunchingInfoListener {

    /**
     * Set only from launching info; showTermsView fails with a launching error while this is null
     * or empty.
     */
    private val termsUrl = AtomicReference<String?>(null)
    /**
     * -1 means no pending sequence; it is reset to -1 after a successful send.
     */
    private val termsSeq = AtomicReference<Int>(-1)
    private val termsVersion = AtomicReference<String?>(null)
    /**
     * JSON text of the agreement not yet accepted by the server; while non-null, onAuthTokenUpdate
     * sends it.
     */
    private val updatePayload = AtomicReference<String?>(null)

    private val listeners = CopyOnWriteArraySet<TermsListener>()

    /**
     * True only for a payload passed to the constructor; cleared after its first failed send so
     * that listeners hear about it once.
     */
    private val updatePending = AtomicBoolean(false)
    private val showTermsFlag = AtomicBoolean(false)
    /**
     * Guards against a second terms web view and is reset in the web view's close callback.
     */
    private val termsViewShown = AtomicBoolean(false)
    /**
     * Lets only one updateTerms call be in flight; cleared when its send callback runs.
     */
    private val updateInProgress = AtomicBoolean(false)

    init {
        termsSeq?.let { this.termsSeq.set(termsSeq) }
        termsVersion?.let { this.termsVersion.set(termsVersion) }
        updateTermsPayload?.let {
            this.updatePayload.set(updateTermsPayload)
            updatePending.set(true)
        }
    }

    fun showTermsView(
        activity: Activity,
        termsConfiguration: GamebaseTermsConfiguration?,
        callback: GamebaseDataCallback<GamebaseDataContainer>?,
    ) {
        Logger.d(TAG, "showTermsView")

        // isForceShow overrides the flag: force false with flag false returns
        // isTermsUIOpened=false and no error, while force true always goes on.
        if (!shouldShowTerms(showTermsFlag.get(), termsConfiguration?.isForceShow == true)) {
            Logger.d(TAG, "Close terms view. Already agreed.")
            callback?.onCallback(buildResultContainer(false, null), null)
            return
        }

        if (termsUrl.get().isNullOrEmpty()) {
            val errorMessage = "'showTermsFlag' is false or\n" +
                "'launchingInfo' is null or\n" +
                "the 'termsUrl' is not exist in 'launching.app.termsService'."
            Logger.w(TAG, "Terms URL error : $errorMessage")
            callback?.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.LAUNCHING_SERVER_ERROR, errorMessage))
            return
        }

        if (termsViewShown.get()) {
            val errorMessage = "Gamebase Terms WebView is already shown. Try to make and show it again. The multiple web views are not allowed."
            Logger.w(TAG, "Close terms view : $errorMessage")
            callback?.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.UI_TERMS_ANDROID_DUPLICATED_VIEW, errorMessage))
            return
        }

        // Set before the web view opens, because the close callback is the only place that clears
        // it.
        termsViewShown.set(true)

        val schemeAgreedTerms = "gamebase://termsclose"
        val termsUrlString = termsUrl.get()!!
        // Auto-close by scheme is off so the view stays open until the agreement has been stored
        // or sent, then closeWebView is called explicitly.
        val webViewConfiguration = GamebaseWebViewConfiguration.newBuilder()
            .setStyle(1)
            .setPopupCalcRule(1)
            .setPopupWidthDp(340)
            .setPopupHeightDp(286)
            .setNavigationBarVisible(false)
            .enableFixedFontSize(termsConfiguration?.isFixedFontSize ?: false)
            .enableAutoCloseByCustomScheme(false)
            .build()

        Gamebase.WebView.showWebView(
            activity,
            termsUrlString,
            webViewConfiguration,
            { e ->
                if (GamebaseExceptionUtil.isError(e) && callback != null) {
                    // Only an error close reaches the callback here; a successful agreement has
                    // already been reported before closeWebView.
                    callback.onCallback(null, e)
                }
                // Cleared on every close, with or without an error, so showTermsView can be called
                // again.
                termsViewShown.set(false)
            },
            listOf("gamebase://"),
            { redirectUrl, e ->
                if (GamebaseExceptionUtil.isSuccess(e) && redirectUrl != null && redirectUrl.isNotEmpty()) {
                    // The agreement result comes back as query parameters of the custom scheme URL.
                    if (redirectUrl.startsWith(schemeAgreedTerms)) {
                        // Any parse error, such as a URL with no query, a parameter with no '=', a
                        // non-numeric termsseq or bad JSON, is swallowed: no callback is made and
                        // the view stays open.
                        try {
                            val schemeData = URI(redirectUrl).query
                            // For example, the query "termsseq=3&showtermsflag=false" becomes
                            // [("termsseq","3"), ("showtermsflag","false")]; when a key repeats,
                            // firstOrNull below picks its first occurrence.
                            val schemeParamList = schemeData.split("&").map { param ->
                                param.split("=").let {
                                    it[0] to it[1]
                                }
                            }

                            val agreePush = schemeParamList.firstOrNull { it.first == "agreepush" }?.second
                            val showTermsFlag = schemeParamList.firstOrNull { it.first == "showtermsflag" }?.second
                            // A missing termsseq becomes -1 and a missing termsversion becomes "".
                            val termsSeq = schemeParamList.firstOrNull { it.first == "termsseq" }?.second?.toInt() ?: -1
                            val termsVersion = schemeParamList.firstOrNull { it.first == "termsversion" }?.second ?: ""
                            val queryTerms = schemeParamList.firstOrNull { it.first == "queryterms" }?.second
                            // If queryterms is absent, an empty JSON object is sent as the
                            // payload.
                            val queryTermsData = queryTerms?.let { TermsDecoder.decode(queryTerms) } ?: "{}"
                            val queryTermJson = JSONObject(queryTermsData)

                            Logger.v(TAG, "agreePush : $agreePush")
                            Logger.v(TAG, "showTermsFlag : $showTermsFlag")
                            Logger.v(TAG, "termsSeq : $termsSeq")
                            Logger.v(TAG, "termsVersion : $termsVersion")
                            Logger.v(TAG, "queryTerms : $queryTermsData")
                            Logger.v(TAG, "contents : $queryTermJson")

                            // On a failed update the callback is not called and the web view stays
                            // open, so the user can submit again.
                            updateTermsWithPayload(termsSeq, termsVersion, queryTermJson, callback = { ex ->
                                if (GamebaseExceptionUtil.isSuccess(ex)) {
                                    // A value other than "true" or "false" leaves the flag as
                                    // updateTermsWithPayload left it; a server send clears it on
                                    // success.
                                    if (showTermsFlag == "true") {
                                        this.showTermsFlag.set(true)
                                    } else if (showTermsFlag == "false") {
                                        this.showTermsFlag.set(false)
                                    }

                                    val containerResult = buildResultContainer(true, agreePush)
                                    Logger.v(TAG, "GamebaseDataContainer : $containerResult")
                                    callback?.onCallback(containerResult, null)
                                    Gamebase.WebView.closeWebView(activity)
                                }
                            })
                            return@showWebView
                        } catch (ignore: Exception) {
                            // ignore
                        }
                    }
                }
            }
        )
    }

    /**
     * Runs in a coroutine with the current user ID and passes the response's "terms" string to
     * GamebaseQueryTermsResult.from; a failure passes on the request's error.
     */
    fun queryTerms(callback: GamebaseDataCallback<GamebaseQueryTermsResult>?) {
        GamebaseCoroutine.launch("suspendQueryTermsRequest()") {
            val termsResponseResult = suspendQueryTerms(network, Gamebase.getUserID())

            if (termsResponseResult is SuspendResult.Success) {
                Logger.v(TAG, "suspendQueryTermsRequest() response : ${termsResponseResult.value}")
                val responseBody = JSONObject(termsResponseResult.value.toString())
                val termsResponse = responseBody.getString("terms").also { terms ->
                    Logger.v(TAG, "terms : $terms")
                }

                callback?.onCallback(GamebaseQueryTermsResult.from(termsResponse), null)
            } else if (termsResponseResult is SuspendResult.Failure) {
                callback?.onCallback(null, termsResponseResult.error)
            }
        }
    }

    /**
     * Builds {"contents":[{"termsContentSeq":s,"agreed":a},…]}; two contents give a two-element
     * array, in list order.
     */
    fun updateTerms(
        termsSeq: Int,
        termsVersion: String,
        contentList: List<GamebaseTermsContent>,
        callback: GamebaseCallback?,
    ) {
        // A second call made before the first one's callback returns
        // UI_TERMS_ALREADY_IN_PROGRESS_ERROR and sends nothing.
        if (updateInProgress.get()) {
            callback?.onCallback(GamebaseError.newError(DOMAIN, GamebaseError.UI_TERMS_ALREADY_IN_PROGRESS_ERROR))
            return
        }

        updateInProgress.set(true)

        val payload = JSONObject()
        val contentsArray = try {
            JSONArray().also { array ->
                contentList.forEach { content ->
                    val item = JSONObject().apply {
                        put("termsContentSeq", content.termsContentSeq)
                        put("agreed", content.agreed)
                    }
                    array.put(item)
                }
            }
        } catch (ignore: Exception) {
            // If building the array throws, an empty contents array is sent instead of failing the
            // call.
            JSONArray()
        }
        payload.put("contents", contentsArray)

        updateTermsWithPayload(termsSeq, termsVersion, payload) { e ->
            updateInProgress.set(false)
            callback?.onCallback(e)
        }
    }

    /**
     * Stores the sequence, version and payload in memory first. With no user ID it also writes
     * them encrypted to preferences and reports success at once, leaving the payload in memory for
     * onAuthTokenUpdate to send later. With a user ID it sends them; on success it clears
     * showTermsFlag and persists only the version.
     */
    @VisibleForTesting
    fun updateTermsWithPayload(
        termsSeq: Int,
        termsVersion: String,
        payload: JSONObject,
        callback: GamebaseCallback?,
    ) {
        this.termsSeq.set(termsSeq)
        this.termsVersion.set(termsVersion)
        updatePayload.set(payload.toString())

        if (Gamebase.getUserID().isNullOrEmpty()) {
            PreferencesUtil.putEncryptedInt("terms_sequence", this.termsSeq.get())
            PreferencesUtil.putEncryptedString("terms_version", this.termsVersion.get())
            PreferencesUtil.putEncryptedString("terms_update_payload", updatePayload.get())
            callback?.onCallback(null)
        } else {
            requestUpdateTerms(network, termsSeq, Gamebase.getUserID(), payload) { e ->
                if (GamebaseExceptionUtil.isSuccess(e)) {
                    showTermsFlag.set(false)
                    PreferencesUtil.putEncryptedString("terms_version", this.termsVersion.get())
                }

                callback?.onCallback(e)
            }
        }
    }

    @VisibleForTesting
    suspend fun suspendQueryTerms(network: NetworkManager, userId: String?): SuspendResult<GamebaseException, String> = suspendCoroutine { continuation ->
        Logger.v(TAG, "suspendQueryTermsRequest()")

        val request = QueryTermsRequest(userId)
        network.request(request, QueryTermsResponseCallback(continuation, request))
    }

    @VisibleForTesting
    suspend fun suspendUpdateTerms(network: NetworkManager, termsSeq: Int, userId: String, payload: JSONObject): GamebaseException? = suspendCoroutine { continuation ->
        Logger.v(TAG, "suspendUpdateTermsRequest($userId, $payload)")

        val request = UpdateTermsRequest(termsSeq, userId, payload)
        network.request(request, UpdateTermsResponseCallback(continuation, request))
    }

    @VisibleForTesting
    fun requestUpdateTerms(network: NetworkManager, termsSeq: Int, userId: String, payload: JSONObject, callback: GamebaseCallback? = null) {
        GamebaseCoroutine.launch("requestUpdateTerms()") {
            val result = suspendUpdateTerms(network, termsSeq, userId, payload)
            callback?.onCallback(result)

            if (GamebaseExceptionUtil.isSuccess(result)) {
                // The version key is kept because it records the accepted terms; only the pending
                // sequence and payload are dropped, so later token updates do not resend them.
                PreferencesUtil.remove("terms_sequence")
                PreferencesUtil.remove("terms_update_payload")

                updatePayload.set(null)
                this@GamebaseTerms.termsSeq.set(-1)
            } else if (updatePending.get()) {
                PreferencesUtil.remove("terms_sequence")
                PreferencesUtil.remove("terms_version")
                PreferencesUtil.remove("terms_update_payload")

                updatePending.set(false)

                notifyListeners(termsSeq, payload, result!!)
            }
        }
    }

    fun isTermsViewShown() = termsViewShown.get()

    var internalReport: GamebaseInternalReport? = null

    /**
     * Only listeners are cleared; flags, URL and any pending payload stay as they are.
     */
    fun dispose() = clearListeners()

    /**
     * Each launching update overwrites both values, so a later update can turn showing terms back
     * on or off.
     */
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        termsUrl.set(launchingInfo.termsUrl)
        showTermsFlag.set(launchingInfo.showTermsFlag)
    }

    /**
     * A stored payload is sent only once the token carries a non-empty user ID; the sequence is
     * read when the coroutine runs, not when the token arrives.
     */
    override fun onAuthTokenUpdate(authToken: AuthToken, idPCode: String?, thirdIdPCode: String?) {
        val updatePayload = updatePayload.get()
        if (updatePayload != null && !authToken.userId.isNullOrEmpty()) {
            GamebaseCoroutine.launch("onAuthTokenUpdate()") {
                val payload = JSONObject(updatePayload)
                requestUpdateTerms(network, termsSeq.get(), authToken.userId, payload)
            }
        }
    }

    fun addListener(listener: TermsListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: TermsListener) {
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    /**
     * Only listeners that also implement TermsUpdateFailureListener are called; a null version is
     * passed on as "".
     */
    private fun notifyListeners(termsSeq: Int, payload: JSONObject, gbException: GamebaseException) {
        val termsVersion = termsVersion.get() ?: ""
        listeners.filterIsInstance<TermsUpdateFailureListener>().forEach { listener ->
            listener.onTermsUpdateFailure(termsSeq, termsVersion, payload, gbException)
        }
    }

    companion object {
        private const val TAG = "GamebaseTerms"
        private const val DOMAIN = "com.pridalio.android.gamebase.terms.GamebaseTerms"

        /**
         * Returns true when isForceShow is true; otherwise it returns showTermsFlag.
         */
        private fun shouldShowTerms(showTermsFlag: Boolean, isForceShow: Boolean): Boolean {
            return if (isForceShow) {
                true
            } else {
                showTermsFlag
            }
        }

        /**
         * For example, (true, "x") gives {"isTermsUIOpened":true,"agreePush":"x"}, plus a
         * "pushConfiguration" object when PushConfiguration.from parses it; a null agreePush
         * leaves only isTermsUIOpened.
         */
        private fun buildResultContainer(isTermsUIOpened: Boolean, agreePush: String? = null): GamebaseDataContainer {
            val containerJson = JSONObject().put("isTermsUIOpened", isTermsUIOpened)
            if (agreePush != null) {
                containerJson.put("agreePush", agreePush)
                PushConfiguration.from(GamebaseDataContainer(containerJson.toString()))?.let { pushConfiguration ->
                    val pushConfigurationJson = JSONObject().apply {
                        put("pushEnabled", pushConfiguration.pushEnabled)
                        put("adAgreement", pushConfiguration.adAgreement)
                        put("adAgreementNight", pushConfiguration.adAgreementNight)
                    }
                    containerJson.put("pushConfiguration", pushConfigurationJson)
                }
            }
            return GamebaseDataContainer(containerJson.toString())
        }
    }
}

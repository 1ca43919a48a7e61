/*
 * Turns each SDK API outcome or fault into one JSON log entry. Each report method names an API and
 * supplies a few fields of its own. send then adds the shared context: success flag, error code
 * and message, app id, package, SDK version, zone, app type, store code and current screen.
 * onUpdate keeps storeCode and screen current, and onEvent reports initialization results as they
 * arrive. Credentials and tickets are reduced to key lists or presence flags in the methods shown.
 * sendInternalReport uses the core's report if there is one, else a stand-alone report with no
 * stability settings.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Context
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.internal.listeners.GamebaseCoreDataInitializeResult
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoStoreCodeChangedResult
import com.pridalio.android.gamebase.launching.data.LaunchingStability
import com.pridalio.android.gamebase.listener.CoreListener
import com.pridalio.android.gamebase.observer.GamebaseObserver
import org.json.JSONObject

/**
 * The SDK's report of its own API results and faults: one JSON entry each, with the app, zone,
 * store and screen it happened in, written to the SDK's log (at info level when launching's
 * stability settings turn the report on, else at debug level).
 */
class GamebaseInternalReport(
    context: Context?,
    private val stability: LaunchingStability?,
    private val zoneType: String?,
    private val appTypeCode: String?,
) : CoreListener, GamebaseObserver {
    /**
     * Read once at construction; it is null when no context was given, as can happen for a
     * stand-alone report.
     */
    private val packageName: String? = context?.packageName

    /**
     * Seeded from system info at construction and then replaced whenever onUpdate receives a
     * store-code change.
     */
    @Volatile
    private var storeCode: String? = GamebaseSystemInfo.getInstance().storeCode

    /**
     * Null until onUpdate first receives an Activity, then that Activity's class name.
     */
    @Volatile
    private var screen: String? = null

    /** The report needs nothing more to start, so the block runs at once. */
    fun runWhenReady(block: (GamebaseInternalReport) -> Unit) = block(this)

    /**
     * launchingStatus is null when the result has no launching info or no status.
     */
    fun reportInitializeResult(result: GamebaseCoreDataInitializeResult) =
        send("initialize", result.exception, "launchingStatus" to result.launchingInfo?.status?.code)

    fun reportLogin(providerName: String?, idpCode: String?, e: GamebaseException?) =
        send("loginForLastLoggedInProvider", e, "providerName" to providerName, "idpCode" to idpCode)

    /**
     * Only the credential's key names are logged, as the set's toString form, for example
     * "[accessToken, idpCode]", never the values.
     */
    fun reportLogin(providerName: String?, credential: Map<String, Any?>?, e: GamebaseException?) =
        send("login", e, "providerName" to providerName, "credentialKeys" to credential?.keys?.toString())

    fun reportLoginWithCredential(credential: Map<String, Any?>?, e: GamebaseException?) =
        send("loginWithCredential", e, "credentialKeys" to credential?.keys?.toString())

    fun reportLoginWithTicket(credential: Map<String, Any?>?, ticket: ForcingMappingTicket?, e: GamebaseException?) =
        send("loginWithTicket", e, "idPCode" to ticket?.idPCode, "credentialKeys" to credential?.keys?.toString())

    fun reportLogout(e: GamebaseException?, credential: Map<String, Any?>?) =
        send("logout", e, "credentialKeys" to credential?.keys?.toString())

    fun reportWithdraw(e: GamebaseException?) = send("withdraw", e)

    fun reportAddMapping(providerName: String?, credential: Map<String, Any?>?, e: GamebaseException?) =
        send("addMapping", e, "providerName" to providerName, "credentialKeys" to credential?.keys?.toString())

    fun reportAddMappingWithCredential(credential: Map<String, Any?>?, e: GamebaseException?) =
        send("addMappingWithCredential", e, "credentialKeys" to credential?.keys?.toString())

    /**
     * The ticket is reduced to a flag: a null or empty ticket logs hasTicket false.
     */
    fun reportAddMappingForcibly(ticket: String?, idP: String?, credential: Map<String, Any?>?, e: GamebaseException?) =
        send("addMappingForcibly", e, "providerName" to idP, "hasTicket" to !ticket.isNullOrEmpty(),
            "credentialKeys" to credential?.keys?.toString())

    fun reportAddMappingForciblyWithCredential(key: String?, credential: Map<String, Any?>?, e: GamebaseException?) =
        send("addMappingForciblyWithCredential", e, "hasKey" to !key.isNullOrEmpty(),
            "credentialKeys" to credential?.keys?.toString())

    fun reportAddMappingForciblyWithTicket(ticket: ForcingMappingTicket?, e: GamebaseException?) =
        send("addMappingForciblyWithTicket", e, "idPCode" to ticket?.idPCode)

    /**
     * Only whether account info came back is logged, not its contents.
     */
    fun reportQueryTransferAccount(info: TransferAccountInfo?, e: GamebaseException?) =
        send("queryTransferAccount", e, "hasAccount" to (info != null))

    fun reportIssueTransferAccount(info: TransferAccountInfo?, e: GamebaseException?) =
        send("issueTransferAccount", e, "hasAccount" to (info != null))

    fun reportRenewTransferAccount(configuration: TransferAccountRenewConfiguration?, info: TransferAccountInfo?, e: GamebaseException?) =
        send("renewTransferAccount", e, "hasConfiguration" to (configuration != null), "hasAccount" to (info != null))

    /**
     * The logged userId comes from the token, so it is null when no token is passed.
     */
    fun reportTransferAccountWithIdPLogin(accountId: String?, token: AuthToken?, e: GamebaseException?) =
        send("transferAccountWithIdPLogin", e, "userId" to token?.userId)

    fun reportRequestTemporaryWithdrawal(e: GamebaseException?) = send("requestTemporaryWithdrawal", e)

    fun reportCancelTemporaryWithdrawal(e: GamebaseException?) = send("cancelTemporaryWithdrawal", e)

    /**
     * Logged under the same api name as reportWebViewOpenedBeforeClose; the fields tell the two
     * apart.
     */
    fun reportInvalidUrl(url: String?, configuration: GamebaseWebViewConfiguration?, e: GamebaseException?) =
        send("openWebView", e, "url" to url, "style" to configuration?.style)

    /**
     * Passes no exception, so send marks the entry isSuccess true; the message field tells which
     * case this is.
     */
    fun reportWebViewOpenedBeforeClose(previousUrl: String?, url: String?, configuration: GamebaseWebViewConfiguration?) =
        send("openWebView", null, "previousUrl" to previousUrl, "url" to url, "style" to configuration?.style,
            "message" to "A web view was opened before the previous one closed.")

    /**
     * The crash map becomes a nested JSON object; a null map leaves the key out of the entry.
     */
    fun reportRenderProcessGone(url: String?, crashData: Map<String, String>?) =
        send("renderProcessGone", null, "url" to url, "crash" to crashData?.let { JSONObject(it) })

    /**
     * A GamebaseException cause supplies the error code and its JSON string. Any other cause is
     * logged with toString and leaves isSuccess true.
     */
    fun report(tag: String, message: String?, cause: Any? = null, extra: JSONObject? = null) =
        send(tag, cause as? GamebaseException, "message" to message,
            "cause" to ((cause as? GamebaseException)?.toJsonString() ?: cause?.toString()), "extra" to extra)

    /**
     * Only initialize results are reported; any other event type is ignored.
     */
    override fun <T> onEvent(event: T) {
        if (event is GamebaseCoreDataInitializeResult) {
            reportInitializeResult(event)
        }
    }

    /**
     * A store-code change updates the store code used in later entries. An Activity update sets
     * screen. Other data is ignored.
     */
    override fun <T> onUpdate(data: T) {
        when (data) {
            is GamebaseSystemInfoStoreCodeChangedResult -> storeCode = data.newStoreCode
            is Activity -> screen = data.javaClass.name
        }
    }

    private fun send(api: String, e: GamebaseException?, vararg fields: Pair<String, Any?>) {
        // isSuccess is true when there is no exception or its code equals SUCCESS. Android's
        // JSONObject.put with a null value removes the key, so a successful call's entry has no
        // errorCode or errorMessage keys at all.
        val entry = JSONObject()
            .put("api", api)
            .put("isSuccess", e == null || e.code == GamebaseError.SUCCESS)
            .put("errorCode", e?.code)
            .put("errorMessage", e?.message)
            .put("appId", GamebaseSystemInfo.getInstance().appId)
            .put("packageName", packageName)
            .put("sdkVersion", Gamebase.getSDKVersion())
            .put("zoneType", zoneType)
            .put("appTypeCode", appTypeCode)
            .put("storeCode", storeCode)
            .put("screen", screen)
        // Per-call fields are put last, so one named like a shared key would replace that key's
        // value.
        fields.forEach { (key, value) -> entry.put(key, value) }
        // Info level only when stability settings exist and isUseFlag is true; a report with null
        // stability, such as a stand-alone one, always logs at debug.
        if (stability?.isUseFlag == true) Logger.i(TAG, entry.toString()) else Logger.d(TAG, entry.toString())
    }

    companion object {
        private const val TAG = "InternalReport"
    }
}

/**
 * Reports a fault through the current internal report, or a stand-alone one before the SDK has
 * one.
 */
fun sendInternalReport(tag: String, message: String?, cause: Any? = null, extra: JSONObject? = null) {
    (GamebaseCore.getInstance().internalReport
        ?: GamebaseInternalReport(ContextHolder.getInstance().context, null, GamebaseSystemInfo.getInstance().zoneType, null))
        .report(tag, message, cause, extra)
}

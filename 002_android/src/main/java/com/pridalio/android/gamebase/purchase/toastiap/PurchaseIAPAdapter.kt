/*
 * Adapts the purchase interface onto IapDelegate: init() compares the SDK version with each
 * purchase adapter found by reflection and with this adapter's own version, checks the store code,
 * then hands IapDelegate initialization to the UI thread. Each request method first calls
 * getInitializeResult() and, if it returns an error, passes that error to the callback without
 * calling IapDelegate. Successful product-detail queries refill itemSeqMap, which the
 * itemSeq-based purchase() reads to turn an itemSeq into a market item id. The processingPurchase
 * flag is shared by both purchase() overloads and makes a second purchase fail with code 4003
 * while one is running.
 */
package com.pridalio.android.gamebase.purchase.toastiap

import android.app.Activity

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting

import com.cynovio.android.iap.IapResult
import com.cynovio.android.iap.IapStoreCode
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseInternalReport
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.a.StringConstants
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.util.GamebaseExceptionUtil
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.Purchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.gamebase.purchase.toastiap.b.IapDelegate
import com.pridalio.android.gamebase.purchase.toastiap.d.PurchaseDetailBuilder
import com.pridalio.android.gamebase.purchase.toastiap.e.IapErrors
import com.pridalio.android.gamebase.purchase.toastiap.e.PurchasesResponseListener
import com.pridalio.android.gamebase.purchase.toastiap.iap.GbIapInProgressException

import java.lang.reflect.Field
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * 인앱 결제 기능을 구현한 클래스.
 */
@Keep
class PurchaseIAPAdapter : GamebaseToastPurchasable {

    /**
     * True from the moment either purchase() overload accepts a request until the store flow
     * reports back, the product lookup fails, or the launch throws GbIapInProgressException.
     */
    private val processingPurchase = AtomicBoolean(false)
    /**
     * Maps itemSeq to marketItemId. requestProductDetails() clears and refills it on each
     * successful query, and requestProductId() reads it as a cache before asking the store again.
     */
    private val itemSeqMap = ConcurrentHashMap<Long, String>()

    /**
     * Stays null until init() finds a problem. It holds a 4001 error for a store code that is not
     * available or not defined, or for a failed IapDelegate.initialize(), and is set back to null
     * once initialize() succeeds.
     */
    private var initializeResult: GamebaseException? = null

    private val isProcessingPurchase: Boolean
        get() = processingPurchase.get()

    internal fun setProcessingPurchase(value: Boolean) {
        processingPurchase.set(value)
    }

    /**
     * The match is exact and case-sensitive against the list that StringConstants.of returns for
     * the IapStoreCode class name.
     */
    private fun isAvailableStore(storeCode: String): Boolean {
        val availableStoreCodeList: List<String> = StringConstants.of(IapStoreCode::class.java.name, true)
        return availableStoreCodeList.contains(storeCode)
    }

    /**
     * Returns the first mismatch it finds, so later adapters are not checked once one differs.
     * Store codes whose adapter class cannot be loaded are skipped, and the version check for this
     * adapter runs only when no store adapter mismatched.
     */
    private fun getAdapterVersionError(): GamebaseException? {
        val availableStoreCodeList: List<String> = StringConstants.of(IapStoreCode::class.java.name, true)
        val gamebaseSdkVersion: String = Gamebase.getSDKVersion()

        for (storeCode: String in availableStoreCodeList) {
            @Suppress("SpellCheckingInspection")
            val className = "com.pridalio.android.gamebase.purchase"
            try {
                val storeCodeLowercase: String = storeCode.lowercase()
                // Only the first character is upper-cased; for a code "XYZ" the class looked up is
                // com.pridalio.android.gamebase.purchase.xyz.PurchaseXyz.
                val purchaseAdapterClassName: String = "Purchase${storeCodeLowercase.replaceFirstChar { it.uppercase() }}"
                val purchaseAdapterClass: Class<*> = Class.forName("$className.$storeCodeLowercase.$purchaseAdapterClassName")
                // INSTANCE is the static field that holds a Kotlin object's single instance, which
                // is why get(null) below needs no receiver.
                val instanceField: Field = purchaseAdapterClass.getDeclaredField("INSTANCE")
                instanceField.isAccessible = true

                val purchaseAdapterVersion = (instanceField.get(null) as Purchasable).adapterVersion

                // The comparison ignores case, so "2.47.0" and "2.47.0" written in any letter case
                // count as equal, and the loop moves on to the next store code.
                if (gamebaseSdkVersion.equals(purchaseAdapterVersion, true)) {
                    continue
                } else {
                    val adapterVersionMismatchMessage =
                        "Gamebase.getSDKVersion($gamebaseSdkVersion) != $purchaseAdapterClassName.getAdapterVersion($purchaseAdapterVersion)"
                    val gamebaseException: GamebaseException =
                        GamebaseError.newErrorWithAppendMessage(DOMAIN, 1, adapterVersionMismatchMessage)
                    Logger.w(TAG, adapterVersionMismatchMessage)

                    com.pridalio.android.gamebase.sendInternalReport(
                        "Check Purchase Adapter Version($purchaseAdapterClassName)",
                        adapterVersionMismatchMessage
                    )
                    return gamebaseException
                }
            } catch (exception: ClassNotFoundException) {
                // Adapter for this store is not included in the build.
            }
        }

        // Reached only when every loaded store adapter matched; compares the SDK version with
        // GAMEBASE_TOAST_IAP_ADAPTER_VERSION, again ignoring case.
        if (!gamebaseSdkVersion.equals(GAMEBASE_TOAST_IAP_ADAPTER_VERSION, true)) {
            val adapterVersionMismatchMessage = "Gamebase.getSDKVersion($gamebaseSdkVersion) != $TAG($GAMEBASE_TOAST_IAP_ADAPTER_VERSION)"
            val gamebaseException: GamebaseException =
                GamebaseError.newErrorWithAppendMessage(DOMAIN, 1, adapterVersionMismatchMessage)
            Logger.w(TAG, adapterVersionMismatchMessage)

            com.pridalio.android.gamebase.sendInternalReport(
                "Check Purchase Adapter Version($TAG)",
                adapterVersionMismatchMessage
            )
            return gamebaseException
        }
        return null
    }

    /**
     * Resolves a market item id in a fixed order: a stored or pending initialization error, then
     * an itemSeq below 1 (error code 3), then a cached entry, and only then a fresh product query.
     * For example, itemSeq 0 fails at once with code 3 and never reaches the store.
     */
    private fun requestProductId(
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        itemSeqMap: Map<Long, String>,
        callback: (String?, GamebaseException?) -> Unit
    ) {
        Logger.v(TAG, "requestProductId($storeCode, $itemSeq)")

        getInitializeResult()?.let {
            callback(null, it)
            return
        }

        if (itemSeq < 1L) {
            callback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "productId == isNullOrBlank(), itemSeq < 1"))
            return
        }

        // A cache hit calls back synchronously, before requestProductId() returns.
        itemSeqMap[itemSeq]?.let {
            callback(it, null)
            return
        }

        // requestProductDetails() also refills itemSeqMap on success, so the next lookup for the
        // same itemSeq is answered from the cache.
        requestProductDetails(activity, storeCode) { itemList: List<PurchasableItem>?, otherItemList: List<PurchasableItem>?, exception: GamebaseException? ->
            if (exception != null) {
                callback(null, exception)
            } else {
                // Look up the market item id of the requested itemSeq in the fetched items.
                val productId: String? = (itemList.orEmpty() + otherItemList.orEmpty())
                    .firstOrNull { it.itemSeq == itemSeq }
                    ?.marketItemId
                // A blank marketItemId is treated the same as an itemSeq that is missing from both
                // lists.
                if (productId.isNullOrBlank()) {
                    callback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "productId == isNullOrBlank()"))
                } else {
                    callback(productId, null)
                }
            }
        }
    }

    /**
     * Only a version mismatch is returned from this method. Store-code problems and initialize()
     * failures return null and are kept in initializeResult, so they surface on the next request
     * through getInitializeResult().
     */
    override fun init(gbIapConfiguration: GamebaseToastIapConfiguration): GamebaseException? {
        Logger.d(TAG, "init($gbIapConfiguration)")
        val storeCode = gbIapConfiguration.storeCode

        val adapterVersionError: GamebaseException? = getAdapterVersionError()
        if (adapterVersionError != null) {
            return adapterVersionError
        }

        // This check runs before the storeIdMap check, so a store code missing from the build is
        // reported even if the console defines it.
        if (!isAvailableStore(storeCode)) {
            val initializeErrorMessage = "The storeCode($storeCode) module is not included in this build."
            Logger.e(TAG, initializeErrorMessage)
            initializeResult = GamebaseError.newErrorWithAppendMessage(DOMAIN, 4001, initializeErrorMessage)

            val internalReport: GamebaseInternalReport? = GamebaseCore.getInstance().internalReport
            internalReport?.report("PurchaseIAPAdapter.init()", initializeErrorMessage, extra = gbIapConfiguration.toPurchaseInitSettings())
            return null
        }

        // The store code must be a key of storeIdMap; its value is not examined here.
        if (!gbIapConfiguration.storeIdMap.containsKey(storeCode)) {
            val initializeErrorMessage = "The storeCode($storeCode) is not defined in Gamebase IAP Console."
            Logger.e(TAG, initializeErrorMessage)
            initializeResult = GamebaseError.newErrorWithAppendMessage(DOMAIN, 4001, initializeErrorMessage)

            val internalReport: GamebaseInternalReport? = GamebaseCore.getInstance().internalReport
            internalReport?.report("PurchaseIAPAdapter.init()", initializeErrorMessage, extra = gbIapConfiguration.toPurchaseInitSettings())
            return null
        }

        // A report with a null message is sent once both store checks have passed, before
        // initialization is attempted.
        val internalReport: GamebaseInternalReport? = GamebaseCore.getInstance().internalReport
        internalReport?.report("PurchaseIAPAdapter.init()", null)

        // Activity.runOnUiThread runs the block at once when init() is already on the UI thread
        // and otherwise posts it, so IapDelegate may or may not be initialized when init()
        // returns.
        gbIapConfiguration.activity.runOnUiThread {
            Logger.v(TAG, "IapDelegate.initialize()")

            try {
                IapDelegate.instance.initialize(gbIapConfiguration)
                // Clearing the field lets a later successful init() unblock requests after an
                // earlier failure.
                initializeResult = null
            } catch (exception: Exception) {
                exception.printStackTrace()

                // An empty app key gets a fixed message; any other failure carries the exception
                // message and its full stack trace.
                val initializeErrorMessage: String = if (gbIapConfiguration.appKey.isEmpty()) {
                    "The app key of the IAP is empty.\nThis is not a normal situation."
                } else {
                    val exceptionStackTrace = exception.stackTraceToString()
                    "Exception from IapDelegate.initialize().\nError Message : "
                        .plus(exception.message)
                        .plus("\nStack Trace : ")
                        .plus(exceptionStackTrace)
                }

                Logger.e(TAG, initializeErrorMessage)

                val initializeError: GamebaseException =
                    GamebaseError.newErrorWithAppendMessage(DOMAIN, 4001, initializeErrorMessage, exception)
                // A failure here is recorded only in initializeResult and reported through
                // sendInternalReport, because init() has already returned.
                initializeResult = initializeError
                com.pridalio.android.gamebase.sendInternalReport("PurchaseIAPAdapter.init()", initializeErrorMessage, initializeError)
            }
        }

        return null
    }

    /**
     * On success the shared itemSeqMap is rebuilt from both lists; on failure it is left unchanged
     * and the callback gets only the error.
     */
    override fun requestProductDetails(
        activity: Activity,
        storeCode: String,
        callback: (List<PurchasableItem>?, List<PurchasableItem>?, GamebaseException?) -> Unit
    ) {
        Logger.d(TAG, "requestProductDetails($storeCode)")

        getInitializeResult()?.let {
            callback(null, null, it)
            return
        }

        IapDelegate.instance.queryProductDetails(activity, storeCode
        ) { returnedStoreCode: String, iapResult: IapResult, itemList: List<PurchasableItem>?, otherItemList: List<PurchasableItem>? ->
            if (iapResult.isSuccess) {
                Logger.d(TAG, "requestProductDetails.onProductDetailsResponse() is succeeded : $returnedStoreCode, $itemList, $otherItemList")

                // Clearing first drops entries for items that the latest query no longer returns.
                itemSeqMap.clear()

                itemList?.forEach { item: PurchasableItem ->
                    val itemSeq: Long = item.itemSeq
                    val productId: String = item.marketItemId
                    itemSeqMap[itemSeq] = productId
                }

                // Filled after itemList, so when both lists hold the same itemSeq, the
                // otherItemList entry is the one kept.
                otherItemList?.forEach { item: PurchasableItem ->
                    val itemSeq: Long = item.itemSeq
                    val productId: String = item.marketItemId
                    itemSeqMap[itemSeq] = productId
                }

                callback(
                    itemList,
                    otherItemList,
                    null
                )
            } else {
                // IapErrors turns the failed IapResult into a GamebaseException under this class's
                // DOMAIN.
                val exception = IapErrors.toGamebaseException(iapResult, DOMAIN)
                Logger.w(TAG, "requestProductDetails.onProductDetailsResponse() is failed : $exception")

                callback(
                    null,
                    null,
                    exception
                )
            }
        }
    }

    /**
     * Looks up the market item id for itemSeq through requestProductId(), then starts the store
     * purchase flow with that id and the payload serialized as a JSON string.
     */
    override fun purchase(
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        gamebasePayload: JSONObject,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    ) {
        Logger.d(TAG, "purchase($storeCode, $itemSeq)")

        getInitializeResult()?.let {
            callback(null, it)
            return
        }

        // The in-progress check comes after the initialization check, so an uninitialized adapter
        // reports its init error rather than 4003.
        if (isProcessingPurchase) {
            Logger.w(TAG, "Not finished previous purchasing yet.")
            callback(null, GamebaseError.newError(DOMAIN, 4003))
            return
        }

        // Set before the product lookup, so a second call that arrives while the lookup is still
        // running also fails with 4003.
        setProcessingPurchase(true)

        requestProductId(
            activity,
            storeCode,
            itemSeq,
            itemSeqMap
        ) { productId: String?, exception: GamebaseException? ->
            if (productId == null || exception != null) {
                // requestProductId() never reports a null id together with a null error, so
                // exception here is the lookup failure passed on to the caller.
                setProcessingPurchase(false)
                callback(null, exception)
            } else {
                val purchaseDetail = PurchaseDetailBuilder.newBuilder()
                    .setProductId(productId)
                    .setGamebasePayload(gamebasePayload.toString())
                    .build()

                try {
                    // The flag is cleared at the top of the store callback, before the caller's
                    // callback runs, so the caller may start another purchase from inside it.
                    IapDelegate.instance.launchPurchaseFlow(activity, storeCode, purchaseDetail
                    ) { returnedStoreCode: String, iapResult: IapResult, receipt: PurchasableReceipt? ->
                        setProcessingPurchase(false)

                        if (iapResult.isSuccess) {
                            Logger.d(TAG, "purchase.onPurchaseResponse() is succeeded : $returnedStoreCode, $receipt")
                            callback(receipt, null)
                        } else {
                            val purchaseException = IapErrors.toGamebaseException(iapResult, DOMAIN)
                            Logger.w(TAG, "purchase.onPurchaseResponse() is failed : $purchaseException")
                            callback(null, purchaseException)
                        }
                    }
                } catch (inProgressException: GbIapInProgressException) {
                    // A synchronous GbIapInProgressException from the launch is reported with the
                    // same 4003 code as the local in-progress check, with the exception attached.
                    setProcessingPurchase(false)
                    callback(null, GamebaseError.newError(DOMAIN, 4003, inProgressException))
                }
            }
        }
    }

    /**
     * Takes the market item id directly, so no product lookup happens and itemSeqMap is neither
     * read nor changed.
     */
    override fun purchase(
        activity: Activity,
        storeCode: String,
        marketItemId: String,
        gamebaseProductId: String,
        gamebasePayload: JSONObject,
        developerPayload: String?,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    ) {
        Logger.d(TAG, "purchase($storeCode, $gamebaseProductId, $developerPayload)")

        getInitializeResult()?.let {
            callback(null, it)
            return
        }

        if (isProcessingPurchase) {
            Logger.w(TAG, "Not finished previous purchasing yet.")
            callback(null, GamebaseError.newError(DOMAIN, 4003))
            return
        }

        setProcessingPurchase(true)

        // This writes into the caller's JSONObject, replacing any existing gamebaseProductId key,
        // before the object is serialized into the purchase detail.
        gamebasePayload.put("gamebaseProductId", gamebaseProductId)

        // developerPayload may be null and is handed to the builder unchanged.
        val purchaseDetail = PurchaseDetailBuilder.newBuilder()
            .setProductId(marketItemId)
            .setGamebasePayload(gamebasePayload.toString())
            .setDeveloperPayload(developerPayload)
            .build()

        try {
            IapDelegate.instance.launchPurchaseFlow(activity, storeCode, purchaseDetail
            ) { returnedStoreCode: String, iapResult: IapResult, receipt: PurchasableReceipt? ->
                setProcessingPurchase(false)

                if (iapResult.isSuccess) {
                    Logger.d(TAG, "purchase.onPurchaseResponse() is succeeded : $returnedStoreCode, $receipt")
                    callback(receipt, null)
                } else {
                    val exception = IapErrors.toGamebaseException(iapResult, DOMAIN)
                    Logger.w(TAG, "purchase.onPurchaseResponse() is failed : $exception")
                    callback(null, exception)
                }
            }
        } catch (exception: GbIapInProgressException) {
            setProcessingPurchase(false)
            callback(null, GamebaseError.newError(DOMAIN, 4003, exception))
        }
    }

    /**
     * The activity is nullable here, unlike the other request methods, and is passed to
     * IapDelegate unchanged.
     */
    override fun requestConsumablePurchases(
        activity: Activity?,
        storeCode: String,
        purchasableConfiguration: PurchasableConfiguration,
        callback: (List<PurchasableReceipt>?, GamebaseException?) -> Unit
    ) {
        Logger.d(TAG, "requestConsumablePurchases($storeCode)")

        getInitializeResult()?.let {
            callback(null, it)
            return
        }

        // On success the list is passed on as IapDelegate returns it, which may be null; on
        // failure only the converted error is returned.
        IapDelegate.instance.queryConsumablePurchases(activity, storeCode, purchasableConfiguration
        ) { returnedStoreCode: String, iapResult: IapResult, purchaseList: List<PurchasableReceipt>? ->
            if (iapResult.isSuccess) {
                Logger.d(TAG, "requestConsumablePurchases.onPurchasesResponse() is succeeded : $returnedStoreCode, $purchaseList")
                callback(purchaseList, null)
            } else {
                val exception = IapErrors.toGamebaseException(iapResult, DOMAIN)
                Logger.w(TAG, "requestConsumablePurchases.onPurchasesResponse() is failed : $exception")
                callback(null, exception)
            }
        }
    }

    override fun requestActivatedPurchases(
        activity: Activity,
        storeCode: String,
        purchasableConfiguration: PurchasableConfiguration,
        callback: (List<PurchasableReceipt>?, GamebaseException?) -> Unit
    ) {
        // Like the other queries, this fails with the initialization error before any store call
        // when setup has failed or is still pending.
        Logger.d(TAG, "requestActivatedPurchases($storeCode)")

        getInitializeResult()?.let {
            callback(null, it)
            return
        }

        // This passes a PurchasesResponseListener to IapDelegate.queryActivatedPurchases alongside
        // the callback, unlike the other request methods.
        IapDelegate.instance.queryActivatedPurchases(activity, storeCode, purchasableConfiguration, PurchasesResponseListener
            { returnedStoreCode: String, iapResult: IapResult, purchaseList: List<PurchasableReceipt>? ->
                if (iapResult.isSuccess) {
                    Logger.d(TAG, "requestActivatedPurchases.onPurchasesResponse() is succeeded : $returnedStoreCode, $purchaseList")
                    callback(purchaseList, null)
                } else {
                    val exception = IapErrors.toGamebaseException(iapResult, DOMAIN)
                    Logger.w(TAG, "requestActivatedPurchases.onPurchasesResponse() is failed : $exception")
                    callback(null, exception)
                }
            })
    }

    override fun requestSubscriptionsStatus(
        activity: Activity,
        storeCode: String,
        purchasableConfiguration: PurchasableConfiguration,
        callback: (List<PurchasableSubscriptionStatus>?, GamebaseException?) -> Unit
    ) {
        // This flag from the configuration is the only value forwarded to querySubscriptionsStatus,
        // apart from the activity and storeCode.
        val isIncludeExpiredSubscriptions: Boolean = purchasableConfiguration.isIncludeExpiredSubscriptions
        // The flag is read and logged before the initialization check, so it appears in the log
        // even when the request is rejected.
        Logger.d(TAG, "requestSubscriptionsStatus($storeCode, $isIncludeExpiredSubscriptions)")

        getInitializeResult()?.let {
            callback(null, it)
            return
        }

        // The subscription list is passed on unchanged on success; a failed IapResult becomes a
        // GamebaseException under DOMAIN.
        IapDelegate.instance.querySubscriptionsStatus(activity, storeCode, isIncludeExpiredSubscriptions
        ) { returnedStoreCode: String, iapResult: IapResult, subscriptionsStatus: List<PurchasableSubscriptionStatus>? ->
            if (iapResult.isSuccess) {
                Logger.d(TAG, "requestSubscriptionsStatus.onSubscriptionsStatusResponse() is succeeded : $returnedStoreCode, $subscriptionsStatus")
                callback(subscriptionsStatus, null)
            } else {
                val exception = IapErrors.toGamebaseException(iapResult, DOMAIN)
                Logger.w(TAG, "requestSubscriptionsStatus.onSubscriptionsStatusResponse() is failed : $exception")
                callback(null, exception)
            }
        }
    }

    /**
     * Returns null only when GamebaseExceptionUtil does not treat the stored initializeResult as
     * an error and IapDelegate reports itself initialized; a stored error is checked first and
     * wins over the not-initialized error.
     */
    @VisibleForTesting
    internal fun getInitializeResult(): GamebaseException? {
        if (GamebaseExceptionUtil.isError(initializeResult)) {
            return initializeResult
        }

        // When IapDelegate.isInitialized() is false, for example while init() has posted its work
        // but it has not run yet, requests fail with 4001.
        val isInitialized = IapDelegate.instance.isInitialized()
        if (!isInitialized) {
            return GamebaseError.newErrorWithAppendMessage(DOMAIN, 4001, "IapDelegate.isInitialized() is false.")
        }

        return null
    }

    /**
     * DOMAIN is the error domain for every error this class creates, with codes 1 for a version
     * mismatch, 3 for an unresolved product id, 4001 for initialization problems and 4003 for a
     * purchase already in progress.
     */
    companion object {
        private const val TAG: String = "PurchaseIAPAdapter"
        private const val DOMAIN: String = "com.pridalio.android.gamebase.purchase.toastiap.PurchaseIAPAdapter"
        /**
         * Compared with Gamebase.getSDKVersion() in getAdapterVersionError(); a difference makes
         * init() return a code 1 error.
         */
        private const val GAMEBASE_TOAST_IAP_ADAPTER_VERSION: String = "2.47.0"
    }
}

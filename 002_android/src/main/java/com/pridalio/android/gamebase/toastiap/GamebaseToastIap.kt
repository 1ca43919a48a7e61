/*
 * Bridges the game's purchase calls to a store purchase SDK object and to the game server over a
 * NetworkManager, and hands results back through callbacks. Every public request first runs
 * toCheckError, then turns callback APIs into coroutine steps with suspendCoroutine, merges store
 * and server data, and reports outcomes both to the caller and to each registered ToastIapListener
 * of the matching subtype. The purchasable field is set only by initialize, so a request made
 * before it, or after the provider lookup failed, ends with an error callback. storeCode starts
 * from the configuration and is replaced when onUpdate receives a store code change. A broadcast
 * received while logged in reloads the unconsumed purchases and raises a purchaseUpdated event.
 */
package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.NetworkManager
import com.pridalio.android.gamebase.sendInternalReport
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.async.Either
import com.pridalio.android.gamebase.base.coroutine.GamebaseCoroutine
import com.pridalio.android.gamebase.base.exception.ProviderNotFoundException
import com.pridalio.android.gamebase.base.util.GamebaseExceptionUtil.isError
import com.pridalio.android.gamebase.base.util.GamebaseExceptionUtil.isSuccess
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.gamebase.base.purchase.PurchaseProvider
import com.pridalio.android.gamebase.base.receipt.PurchasableReceiptBase
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoStoreCodeChangedResult
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.module.GamebaseModule
import com.pridalio.android.gamebase.observer.GamebaseObserver
import com.pridalio.android.gamebase.purchaselistener.ToastIapConsumeListener
import com.pridalio.android.gamebase.purchaselistener.ToastIapInitListener
import com.pridalio.android.gamebase.purchaselistener.ToastIapListener
import com.pridalio.android.gamebase.purchaselistener.ToastIapPurchaseListener
import com.pridalio.android.gamebase.purchaselistener.ToastIapValidReceiptListener
import com.pridalio.android.gamebase.purchaserequest.MarketItemProductRequest
import com.pridalio.android.gamebase.purchaserequest.ProductListRequest
import com.pridalio.android.gamebase.purchaserequest.ProductRequest
import com.pridalio.android.gamebase.util.runOnMainThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Implements GamebaseObserver so that store code changes reach onUpdate. A null mWebSocket is
 * accepted here and only reported later, as error 4001 from toCheckError.
 */
class GamebaseToastIap(
    activity: Activity,
    private val mWebSocket: NetworkManager?,
    private val mGBIapConfiguration: GamebaseToastIapConfiguration
) : GamebaseModule(), GamebaseObserver {
    /**
     * 결제를 위한 스토어 코드.
     */
    var storeCode: String = mGBIapConfiguration.storeCode

    /**
     * Stays null until initialize gets an instance from the provider. toCheckError rejects
     * requests while it is null, and the companion's onReceivedBroadcast reads it through
     * GamebaseCore.
     */
    private var purchasable: GamebaseToastPurchasable? = null

    /**
     * A copy-on-write set lets listeners be added or removed while a notify loop is iterating, and
     * registers the same listener instance only once.
     */
    private val listeners = CopyOnWriteArraySet<ToastIapListener>()

    /**
     * Returns whatever the purchasable's init returns. It returns null when the provider yields no
     * instance or throws ProviderNotFoundException; a throwing provider call leaves purchasable
     * unassigned.
     */
    fun initialize(): GamebaseException? {
        Logger.d("GamebaseToastIap", "GamebaseToastIap.initialize($mGBIapConfiguration)")

        try {
            purchasable = PurchaseProvider.newToastPurchasable()
            purchasable?.also {
                return it.init(mGBIapConfiguration)
            }
        } catch (e: ProviderNotFoundException) {
            // 생성에 실패하면 null을 반환합니다.
        }

        // Reached without a purchasable to initialize, so toCheckError will keep answering later
        // requests with error 4001 until an instance exists.
        return null
    }

    /**
     * 유효한 아이템 목록을 가져옵니다.<br>
     * 성공적으로 아이템 목록을 가져왔다면, 유효한 아이템 목록을 콜백으로 전달합니다.
     *
     * @param activity  현재 액티비티
     * @param callback 유효한 아이템 목록
     * @see Activity
     *
     * @see PurchasableItem
     */
    fun requestItemListPurchasable(activity: Activity, callback: GamebaseDataCallback<List<PurchasableItem>?>): Job {
        // ONLY_VALID restricts the match to the server's products list. Init listeners hear the
        // configuration after every call, carrying that call's exception, before the caller's
        // callback runs.
        return requestItemListPurchasableInternal(activity, mWebSocket, purchasable, "requestItemListPurchasable", RequestItemType.ONLY_VALID) { list, exception ->
            notifyInitSettings(mGBIapConfiguration.appKey, mGBIapConfiguration.toPurchaseInitSettings(), exception)
            callback.onCallback(list, exception)
        }
    }

    /**
     * 인앱에 등록된 아이템 목록을 가져옵니다.<br>
     * 성공적으로 아이템 목록을 가져왔다면, 등록된 아이템 목록을 콜백으로 전달합니다.
     *
     * @param activity  현재 액티비티
     * @param callback 등록된 아이템 목록
     * @see Activity
     *
     * @see PurchasableItem
     */
    fun requestItemListAtIAPConsole(activity: Activity, callback: GamebaseDataCallback<List<PurchasableItem>?>): Job {
        // ALL adds the server's invalidProducts to the match, and no init listener is notified on
        // this path.
        return requestItemListPurchasableInternal(activity, mWebSocket, purchasable, "requestItemListAtIAPConsole", RequestItemType.ALL) { list, exception ->
            callback.onCallback(list, exception)
        }
    }

    /**
     * 인앱 결제를 진행합니다.<br>
     * 인앱 결제가 끝나면 구매 내역을 콜백으로 전달합니다.
     *
     * @param activity  현재 액티비티
     * @param itemSeq 아이템 시퀀스 번호
     * @param callback 아이템 구매 내역
     * @see Activity
     *
     * @see PurchasableReceipt
     */
    fun requestPurchase(activity: Activity, itemSeq: Long, callback: GamebaseDataCallback<PurchasableReceipt?>): Job {
        // The returned Job is the coroutine launched here; the callback runs on the main thread
        // through runOnMainThread.
        return GamebaseCoroutine.launch("GamebaseToastIap.requestPurchase") {
            // Reads the field once so the toCheckError null check and the later !! apply to the
            // same instance, even if initialize replaces the field in between.
            val purchasable = purchasable
            val exception = toCheckError(mWebSocket, purchasable)
            if (isError(exception)) {
                runOnMainThread { callback.onCallback(null, exception) }
                return@launch
            }
            // The item-sequence overload sends itemSeq and a freshly built request payload; no
            // server product lookup is made first.
            val (receipt, iapException) = suspendPurchase(
                purchasable = purchasable!!,
                activity = activity,
                storeCode = storeCode,
                itemSeq = itemSeq,
                gamebasePayload = buildRequestPayload()
            )
            // Purchase listeners hear of an item-sequence purchase only when a receipt came back,
            // with itemSeq set and gamebaseProductId and payload null. A failure without a receipt
            // reaches only the caller's callback.
            receipt?.also {
                notifyPurchaseResult(mGBIapConfiguration.appKey, storeCode, itemSeq, null, null, it, iapException)
            }
            runOnMainThread { callback.onCallback(receipt, iapException) }
        }
    }

    /**
     * 인앱 결제를 진행합니다.<br>
     * 인앱 결제가 끝나면 구매 내역을 콜백으로 전달합니다.
     *
     * @param activity  현재 액티비티
     * @param gamebaseProductId 개발사에서 인식하는 아이템 고유 식별 Id
     * @param payload 개발사 페이로드
     * @param callback 아이템 구매 내역
     * @see Activity
     *
     * @see PurchasableReceipt
     */
    fun requestPurchase(
        activity: Activity,
        gamebaseProductId: String,
        payload: String?,
        callback: GamebaseDataCallback<PurchasableReceipt?>
    ): Job {
        return GamebaseCoroutine.launch("GamebaseToastIap.requestPurchase") {
            // Both fields are copied once, for the same reason as in the item-sequence overload.
            val webSocket = mWebSocket
            val purchasable = purchasable
            val exception = toCheckError(webSocket, purchasable)
            if (isError(exception)) {
                runOnMainThread { callback.onCallback(null, exception) }
                return@launch
            }
            // The game server is asked for the product first; the marketItemId it returns is what
            // the store buys. A Left answer goes straight to the callback and no purchase listener
            // is told.
            when (val result = suspendGbServerProduct(webSocket!!, gamebaseProductId)) {
                is Either.Right -> try {
                    // A null product, marketItemId or gamebaseProductId throws a
                    // NullPointerException here, which the catch below turns into error 4999.
                    val product = result.value!!
                    val (receipt, iapException) = suspendPurchase(
                        purchasable = purchasable!!,
                        activity = activity,
                        storeCode = storeCode,
                        marketItemId = product.marketItemId!!,
                        gamebaseProductId = product.gamebaseProductId!!,
                        gamebasePayload = buildRequestPayload(),
                        developerPayload = payload,
                    )
                    // Unlike the item-sequence overload, purchase listeners are told whether or
                    // not a receipt exists, with the caller's gamebaseProductId and payload.
                    notifyPurchaseResult(mGBIapConfiguration.appKey, storeCode, null,
                        gamebaseProductId, payload, receipt, iapException)
                    runOnMainThread { callback.onCallback(receipt, iapException) }
                } catch (e: Exception) {
                    // Any exception thrown while unwrapping the product or purchasing becomes
                    // error 4999 carrying the cause, is told to purchase listeners, and goes to
                    // the callback with no receipt.
                    val purchaseException =
                        GamebaseError.newError(
                            "com.pridalio.android.gamebase.toastiap.GamebaseToastIap",
                            4999,
                            e
                        )
                    notifyPurchaseResult(mGBIapConfiguration.appKey, storeCode, null,
                        gamebaseProductId, payload, null, purchaseException)
                    runOnMainThread { callback.onCallback(null, purchaseException) }
                }

                is Either.Left -> runOnMainThread { callback.onCallback(null, result.value) }
            }
        }
    }

    /**
     * 소비되지 않은 인앱 구매 내역을 조회합니다.
     *
     * @param activity 현재 액티비티
     * @param purchasableConfiguration 소비되지않은 구매내역 요청 설정
     * @param callback 소비되지않은 구매내역 콜백
     * @see Activity
     *
     * @see PurchasableReceipt
     */
    fun requestItemListOfNotConsumed(
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableReceipt>?>
    ) {
        // This wrapper reroutes every result through runOnMainThread, including the early
        // toCheckError failure that the internal method reports synchronously.
        requestItemListOfNotConsumedInternal(
            appKey = mGBIapConfiguration.appKey,
            webSocket = mWebSocket,
            purchasable = purchasable,
            activity = activity,
            purchasableConfiguration = purchasableConfiguration,
            storeCode = storeCode,
            coroutineBlockMessage = "GamebaseToastIap.requestItemListOfNotConsumed",
            callback = GamebaseDataCallback { list, iapException ->
                runOnMainThread { callback.onCallback(list, iapException) }
            }
        )
    }

    /**
     * 소비되지 않은 인앱 구매 내역을 재시도합니다.
     *
     * @param activity 현재 액티비티
     * @param callback 재시도 결과 콜백
     * @see Activity
     *
     * @see PurchasableReceipt
     */
    fun requestRetryTransaction(activity: Activity, callback: GamebaseDataCallback<PurchasableRetryTransactionResult?>) {
        // Runs the same not-consumed flow, so its listener notifications happen as usual. The
        // caller gets only success or the exception, always with a null result object; the
        // receipts themselves are not passed on.
        val appKey = mGBIapConfiguration.appKey
        // A default-built configuration, the same one checkPurchaseReady uses.
        val purchasableConfiguration = PurchasableConfiguration.newBuilder().build()
        val coroutineBlockMessage = "GamebaseToastIap.requestRetryTransaction"
        requestItemListOfNotConsumedInternal(
            appKey = appKey,
            webSocket = mWebSocket,
            purchasable = purchasable,
            activity = activity,
            purchasableConfiguration = purchasableConfiguration,
            storeCode = storeCode,
            coroutineBlockMessage = coroutineBlockMessage,
            callback = GamebaseDataCallback { _, iapException ->
                if (isSuccess(iapException)) {
                    runOnMainThread { callback.onCallback(null, null) }
                } else {
                    runOnMainThread { callback.onCallback(null, iapException) }
                }
            }
        )
    }

    /**
     * 활성결제 내역를 조회합니다.
     *
     * @param activity 현재 액티비티
     * @param purchasableConfiguration 활성결제내역 요청 설정
     * @param callback 활성결제내역 콜백
     * @see Activity
     *
     * @see PurchasableReceipt
     */
    fun requestActivatedPurchases(
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableReceipt>?>
    ) {
        // Same main-thread wrapping as requestItemListOfNotConsumed. On this path listeners hear
        // only the per-receipt lookup failures that toValidReceiptWithException reports.
        requestActivatedPurchasesInternal(
            appKey = mGBIapConfiguration.appKey,
            webSocket = mWebSocket,
            purchasable = purchasable,
            activity = activity,
            purchasableConfiguration = purchasableConfiguration,
            storeCode = storeCode,
            coroutineBlockMessage = "GamebaseToastIap.requestActivatedPurchases",
            callback = GamebaseDataCallback { list, exception ->
                runOnMainThread { callback.onCallback(list, exception) }
            }
        )
    }

    /**
     * 구독결제 내역를 조회합니다.
     *
     * @param activity 현재 액티비티
     * @param purchasableConfiguration 구독결제내역 요청 설정
     * @param callback 구독결제내역 콜백
     * @see Activity
     *
     * @see PurchasableSubscriptionStatus
     */
    fun requestSubscriptionsStatus(
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>?>,
    ) {
        // Subscription statuses are PurchasableReceiptBase values too, so they go through the same
        // product-id lookup as receipts.
        requestSubscriptionsStatusInternal(
            appKey = mGBIapConfiguration.appKey,
            webSocket = mWebSocket,
            purchasable = purchasable,
            activity = activity,
            purchasableConfiguration = purchasableConfiguration,
            storeCode = storeCode,
            coroutineBlockMessage = "GamebaseToastIap.requestSubscriptionsStatus",
            callback = GamebaseDataCallback { list, exception ->
                runOnMainThread { callback.onCallback(list, exception) }
            }
        )
    }

    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        // no-op
    }

    /**
     * Only a GamebaseSystemInfoStoreCodeChangedResult changes state, replacing storeCode with its
     * newStoreCode; any other data is ignored.
     */
    override fun <T> onUpdate(data: T) {
        when (data) {
            is GamebaseSystemInfoStoreCodeChangedResult -> {
                // 플랫폼에서 스토어 코드 변경시, 인앱 sdk의 스토어 코드도 변경
                storeCode = data.newStoreCode
            }

            else -> {
                // no-op
            }
        }
    }

    /**
     * Adding an instance that is already registered has no effect, because the set keeps one entry
     * per instance.
     */
    fun addListener(listener: ToastIapListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ToastIapListener) {
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    /**
     * Each notify helper walks all listeners and calls only those that implement its
     * sub-interface, so one object implementing several interfaces hears several kinds of events.
     */
    private fun notifyInitSettings(iapAppKey: String, purchaseInitSettings: JSONObject?, gbException: GamebaseException?) {
        listeners.forEach {
            if (it is ToastIapInitListener) {
                it.onInitFinished(iapAppKey, purchaseInitSettings, gbException)
            }
        }
    }

    /**
     * receipt is set for a single receipt whose product lookup failed, and receipts for a whole
     * list result; both forms reach the same listener method.
     */
    private fun notifyValidReceipts(iapAppKey: String, receipt: PurchasableReceiptBase?, receipts: List<PurchasableReceipt>?, gbException: GamebaseException?) {
        listeners.forEach {
            if (it is ToastIapValidReceiptListener) {
                it.onValidReceiptResult(iapAppKey, receipt, receipts, gbException)
            }
        }
    }

    private fun notifyReceiptConsumed(storeCode: String, receipt: PurchasableReceipt?, gbException: GamebaseException?) {
        // The event is also dropped when the receipt is null, so consume listeners only ever
        // receive a real receipt with the store code.
        if (isSuccess(gbException).not()) return // 소비 성공시만 전달.

        receipt?.also {
            listeners.forEach { listener ->
                if (listener is ToastIapConsumeListener) {
                    listener.onItemConsumed(storeCode, it)
                }
            }
        }
    }

    /**
     * Exactly one identification is filled in by the caller: itemSeq from the item-sequence
     * overload, or gamebaseProductId with payload from the product-id overload.
     */
    private fun notifyPurchaseResult(
        iapAppKey: String,
        storeCode: String,
        itemSeq: Long?, // itemSeq 구매시에만
        gamebaseProductId: String?, // gamebaseProductId 구매시에만
        payload: String?, // gamebaseProductId 구매시에만
        receipt: PurchasableReceipt?,
        gbException: GamebaseException?
    ) {
        listeners.forEach {
            if (it is ToastIapPurchaseListener) {
                it.onPurchaseResult(iapAppKey, storeCode, itemSeq, gamebaseProductId, payload, receipt, gbException)
            }
        }
    }

    /**
     * A new object is built for each purchase, so the user, login provider and device fields
     * reflect the moment of purchase. org.json drops a key whose value is null, so a null user id
     * yields no userId key. userMetaData is added only when analytics and its game user data both
     * exist.
     */
    private fun buildRequestPayload(): JSONObject {
        return JSONObject().apply {
            put("userId", Gamebase.getUserID())
            put("idPCode", Gamebase.getLastLoggedInProvider())
            put("appId", GamebaseSystemInfo.getInstance().appId)
            put("clientVersion", GamebaseSystemInfo.getInstance().appVersion)
            put("deviceModel", GamebaseSystemInfo.getInstance().deviceModel)
            put("osCode", GamebaseSystemInfo.getInstance().osCodeForGamebaseServer)
            put("usimCountryCode", GamebaseSystemInfo.getInstance().countryCodeOfUSIM)
            put("deviceCountryCode", GamebaseSystemInfo.getInstance().countryCodeOfDevice)
            GamebaseCore.getInstance().analytics?.gameUserData?.also { put("userMetaData", JSONObject(it.toMap())) }
        }
    }

    /**
     * Checks run in a fixed order and only the first problem is reported: missing network manager,
     * then missing purchasable (both error 4001 with different appended text), then not logged in
     * (code 2). Null means every check passed; callers test the result with isError.
     */
    private fun toCheckError(
        webSocket: NetworkManager?,
        purchasable: GamebaseToastPurchasable?
    ): GamebaseException? {
        return when {
            webSocket == null -> {
                Logger.w("GamebaseToastIap", "'webSocket' is null.")
                GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIap",
                    4001, "'webSocket' is null."
                )
            }

            purchasable == null -> {
                Logger.w("GamebaseToastIap", "'purchasable' is null.")
                GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.toastiap.GamebaseToastIap",
                    4001, "'purchasable' is null."
                )
            }

            // Login is judged by the companion's isLoggedIn, which needs a non-blank user id.
            !isLoggedIn() -> {
                Logger.w("GamebaseToastIap", "Not logged in.")
                GamebaseError.newError("com.pridalio.android.gamebase.toastiap.GamebaseToastIap", 2)
            }

            else -> {
                null
            }
        }
    }

    // 문자열로 직렬화한 뒤 다시 생성하여 복사본을 만든다.
    private fun PurchasableItem.deepCopy(): PurchasableItem? {
        // The copy lets the join loop overwrite fields without touching the store's own list. When
        // from() returns null, the caller silently skips that item.
        return PurchasableItem.from(toString())
    }

    private fun requestItemListPurchasableInternal(
        activity: Activity,
        webSocket: NetworkManager?,
        purchasable: GamebaseToastPurchasable?,
        funcName: String,
        requestItemType: RequestItemType,
        callback: GamebaseDataCallback<List<PurchasableItem>?>
    ): Job {
        // The launch label includes funcName, so the two public callers can be told apart.
        return GamebaseCoroutine.launch("GamebaseToastIap.$funcName") {
            val exception = toCheckError(webSocket, purchasable)
            if (isError(exception)) {
                runOnMainThread { callback.onCallback(null, exception) }
                return@launch
            }

            // The server list and the store's product details are fetched concurrently. Errors are
            // checked server first, so when both fail the callback gets the server error.
            val gbServerJob = async {
                suspendGbServerItemList(webSocket!!, requestItemType)
            }
            val iapSdkJob = async {
                suspendIAPRequestProductDetails(purchasable!!, activity, storeCode, requestItemType)
            }

            val (gbProducts, gbException) = gbServerJob.await()
            if (isError(gbException)) {
                runOnMainThread { callback.onCallback(null, gbException) }
                return@launch
            }

            val (marketItems, iapException) = iapSdkJob.await()
            if (isError(iapException)) {
                runOnMainThread { callback.onCallback(null, iapException) }
                return@launch
            }

            // Joins the two lists by marketItemId in server order; a server product with no
            // matching store item is dropped. An item stays active only if both sides are active.
            // Example: server A (active), B (inactive), C (active) against store items A and B
            // gives [A active, B inactive] and drops C. If two store items share a marketItemId,
            // find takes the first.
            val validItems = mutableListOf<PurchasableItem>()
            gbProducts?.forEach { product ->
                marketItems?.find { it.marketItemId == product.marketItemId }?.deepCopy()?.also {
                    it.gamebaseProductId = product.gamebaseProductId
                    it.isActive = it.isActive && product.isActive
                    it.itemName = product.gamebaseProductName
                    validItems.add(it)
                }
            }

            // Also reached when either list is null, which gives an empty list and no error.
            runOnMainThread { callback.onCallback(validItems, null) }
        }
    }

    /**
     * Only under the store code "AMAZON" with a null or empty gamebaseProductId does
     * toFilledIdWithException query the server.
     */
    private fun isAmazonMissingProductId(storeCode: String, gamebaseProductId: String?): Boolean {
        return "AMAZON" == storeCode && gamebaseProductId.isNullOrEmpty()
    }

    /**
     * Shared by requestItemListOfNotConsumed, requestRetryTransaction and checkPurchaseReady. A
     * failed toCheckError is reported synchronously on the calling thread before any coroutine
     * starts; otherwise the store query and the callback run on the main dispatcher.
     */
    private fun requestItemListOfNotConsumedInternal(
        appKey: String,
        webSocket: NetworkManager?,
        purchasable: GamebaseToastPurchasable?,
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        storeCode: String,
        coroutineBlockMessage: String,
        callback: GamebaseDataCallback<List<PurchasableReceipt>?>?
    ) {
        val exception = toCheckError(webSocket, purchasable)
        if (isError(exception)) {
            callback?.onCallback(null, exception)
            return
        }
        GamebaseCoroutine.launch(coroutineBlockMessage, Dispatchers.Main) {
            // suspendCoroutine turns the store's one-shot callback into a pair. The store must
            // call back exactly once: a second resume throws, and no call leaves the coroutine
            // suspended.
            val (receipts, iapException) = suspendCoroutine<Pair<List<PurchasableReceipt>?, GamebaseException?>> { continuation ->
                purchasable!!.requestConsumablePurchases(activity, storeCode, purchasableConfiguration) { list, gbException ->
                    continuation.resume(list to gbException)
                }
            }

            // A store error is passed on together with whatever list came with it, after
            // valid-receipt listeners hear the same list and error. No product-id lookup is made
            // on this path.
            if (isError(iapException)) {
                notifyValidReceipts(appKey, null, receipts, iapException)
                callback?.onCallback(receipts, iapException)
                return@launch
            }

            // Missing product ids are filled in from the server. Each failed lookup is reported
            // inside and removes that receipt from the result.
            toValidReceiptWithException(
                receiptList = receipts,
                appKey = appKey,
                webSocket = webSocket!!,
                storeCode = storeCode
            ).let { (result, resultException) ->
                if (result != null) {
                    // iapException is already known not to be an error here, so every receipt left
                    // in the result is reported as consumed. One valid-receipts event for the
                    // whole list follows, and its exception is null whenever the list is non-null.
                    result.forEach {
                        notifyReceiptConsumed(storeCode, it, iapException)
                    }
                    notifyValidReceipts(appKey, null, result, resultException)
                }
                // The callback always runs, also when result is null because the store returned no
                // list or every lookup failed.
                callback?.onCallback(result, resultException)
            }
        }
    }

    private fun requestActivatedPurchasesInternal(
        appKey: String,
        webSocket: NetworkManager?,
        purchasable: GamebaseToastPurchasable?,
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        storeCode: String,
        coroutineBlockMessage: String,
        callback: GamebaseDataCallback<List<PurchasableReceipt>?>?
    ) {
        val exception = toCheckError(webSocket, purchasable)
        if (isError(exception)) {
            callback?.onCallback(null, exception)
            return
        }
        // The same shape as the not-consumed path, but without the store-error early return and
        // without consume events or a whole-list valid-receipts event.
        GamebaseCoroutine.launch(coroutineBlockMessage, Dispatchers.Main) {
            val (receipts, iapException) = suspendCoroutine<Pair<List<PurchasableReceipt>?, GamebaseException?>> { continuation ->
                purchasable!!.requestActivatedPurchases(activity, storeCode, purchasableConfiguration) { list, gbException ->
                    continuation.resume(list to gbException)
                }
            }

            // Unlike the not-consumed path, a store error does not stop this path. A null list
            // becomes (null, null), and the store error takes precedence over a lookup error in
            // the callback. Activated purchases are not consumed, so consume listeners hear none.
            toValidReceiptWithException(
                receiptList = receipts,
                appKey = appKey,
                webSocket = webSocket!!,
                storeCode = storeCode
            ).let { (result, resultException) ->
                callback?.onCallback(result, iapException ?: resultException)
            }
        }
    }

    private fun requestSubscriptionsStatusInternal(
        appKey: String,
        webSocket: NetworkManager?,
        purchasable: GamebaseToastPurchasable?,
        activity: Activity,
        purchasableConfiguration: PurchasableConfiguration,
        storeCode: String,
        coroutineBlockMessage: String,
        callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>?>?
    ) {
        val exception = toCheckError(webSocket, purchasable)
        if (isError(exception)) {
            callback?.onCallback(null, exception)
            return
        }
        // Mirrors the activated-purchases path for subscription statuses: early failures are
        // reported synchronously, and the rest runs on the main dispatcher.
        GamebaseCoroutine.launch(coroutineBlockMessage, Dispatchers.Main) {
            val (result, iapException) = suspendCoroutine<Pair<List<PurchasableSubscriptionStatus>?, GamebaseException?>> { continuation ->
                purchasable!!.requestSubscriptionsStatus(activity, storeCode, purchasableConfiguration) { list, gbException ->
                    continuation.resume(list to gbException)
                }
            }
            // Statuses without a product id under that store code get one from the server by
            // marketItemId. A store error takes precedence over a lookup error in the callback.
            toValidReceiptWithException(
                receiptList = result,
                appKey = appKey,
                webSocket = webSocket!!,
                storeCode = storeCode
            ).let { (receipts, resultException) ->
                callback?.onCallback(receipts, iapException ?: resultException)
            }
        }
    }

    /**
     * Returns the items that kept or received a product id, or, when none did, the first lookup
     * error. Each failed item is sent to valid-receipt listeners one by one before the result is
     * formed. Example: three receipts where only the second lookup fails give ([r1, r3], null) and
     * one event; if all three fail, the result is (null, first error) with three events.
     */
    private suspend fun <T : PurchasableReceiptBase> toValidReceiptWithException(
        receiptList: List<T>?,
        appKey: String,
        webSocket: NetworkManager,
        storeCode: String
    ): Pair<List<T>?, GamebaseException?> {
        // A null list is not treated as an error: the result is (null, null).
        if (receiptList == null) return null to null
        val result = toFilledIdWithException(receiptList = receiptList, webSocket = webSocket, storeCode = storeCode)
        for ((receiptItem, exceptionItem) in result) {
            if (isError(exceptionItem)) {
                notifyValidReceipts(appKey, receiptItem, null, exceptionItem)
            }
        }

        val validReceiptList = result.mapNotNull { it.first }
        if (validReceiptList.isNotEmpty()) {
            return validReceiptList to null
        }
        // 유효한 영수증이 없으면 첫 번째 에러를 전달한다.
        val itemException = result.firstOrNull { it.second != null }?.second
        if (itemException != null) {
            return null to itemException
        }
        // Reached for an empty input list, which gives (empty list, null), unlike the (null, null)
        // of a null input.
        return validReceiptList to null
    }

    /**
     * Runs one async lookup per receipt inside coroutineScope, and awaitAll keeps input order, so
     * pair i belongs to receipt i. Receipts that need no lookup return at once; the others are
     * changed in place with the server's gamebaseProductId.
     */
    private suspend fun <T : PurchasableReceiptBase> toFilledIdWithException(
        receiptList: List<T>,
        webSocket: NetworkManager,
        storeCode: String,
    ): List<Pair<T?, GamebaseException?>> = coroutineScope {
        receiptList.map { receipt ->
            async<Pair<T?, GamebaseException?>> {
                if (!isAmazonMissingProductId(storeCode, receipt.gamebaseProductId)) {
                    return@async receipt to null
                }
                // gamebaseProductId가 없으면 marketItemId로 조회하여 채운다.
                val marketItemId = receipt.marketItemId
                // firstOrFail reduces the server's list answer to one product or an error, so an
                // empty list counts as a failure for this receipt.
                when (val result = suspendGbServerProductByMarketItem(webSocket, marketItemId).firstOrFail(storeCode, marketItemId)) {
                    is Either.Right -> {
                        // Changes the receipt object taken from the store's list, so the caller's
                        // original list also sees the filled id.
                        receipt.gamebaseProductId = result.value.gamebaseProductId
                        receipt to null
                    }

                    is Either.Left -> null to result.value
                }
            }
        }.awaitAll()
    }

    /**
     * Turns the store's product-details callback into a suspending call that returns (items,
     * exception).
     */
    private suspend fun suspendIAPRequestProductDetails(
        purchasable: GamebaseToastPurchasable,
        activity: Activity,
        storeCode: String,
        requestItemType: RequestItemType
    ): Pair<List<PurchasableItem>?, GamebaseException?> = suspendCoroutine { continuation ->
        purchasable.requestProductDetails(activity, storeCode) { list, exception ->
            continuation.resume(list to exception)
        }
    }

    /**
     * ONLY_VALID returns the products list as is, which may be null. ALL joins products and
     * invalidProducts, treating a missing list as empty, so it is non-null whenever a response
     * arrived. Example: 2 products and null invalidProducts give 2 entries.
     */
    private suspend fun suspendGbServerItemList(
        webSocket: NetworkManager,
        requestItemType: RequestItemType
    ): Pair<List<GamebaseProduct>?, GamebaseException?> = suspendCoroutine { continuation ->
        val request = ProductListRequest()
        webSocket.request(request) { response: GamebaseProductListResponse?, exception: GamebaseException? ->
            val products = when (requestItemType) {
                RequestItemType.ONLY_VALID -> response?.products
                RequestItemType.ALL -> response?.let { it.products.orEmpty() + it.invalidProducts.orEmpty() }
            }
            continuation.resume(products to exception)
        }
    }

    /**
     * 개발사의 고유아이템 식별자 Id로 상품을 조회
     */
    private suspend fun suspendGbServerProduct(
        webSocket: NetworkManager,
        gamebaseProductId: String,
    ): Either<GamebaseException, GamebaseProduct> = suspendCoroutine { continuation ->
        val request = ProductRequest(gamebaseProductId)
        // The network layer already answers with an Either, which is passed on unchanged.
        webSocket.request(request) { result ->
            continuation.resume(result)
        }
    }

    /**
     * 마켓 아이템 Id로 상품 목록을 조회
     */
    private suspend fun suspendGbServerProductByMarketItem(
        webSocket: NetworkManager,
        marketItemId: String,
    ): Either<GamebaseException, List<GamebaseProduct>?> = suspendCoroutine { continuation ->
        val request = MarketItemProductRequest(marketItemId)
        // A Right may hold a null or empty list; firstOrFail turns both into error 4006.
        webSocket.request(request) { result ->
            continuation.resume(result)
        }
    }

    /**
     * 조회된 상품 목록의 첫 번째 상품을 반환하고, 목록이 비어 있으면 에러를 반환
     */
    @Suppress("UNCHECKED_CAST")
    private fun Either<GamebaseException, List<GamebaseProduct>?>.firstOrFail(
        storeCode: String,
        marketItemId: String
    ): Either<GamebaseException, GamebaseProduct> {
        // A null or empty list becomes error 4006 naming the marketItemId. A list with more than
        // one product sends an internal report, but the first product is still used. A Left is
        // returned as it is; the cast only changes the Right type parameter, which a Left holds no
        // value of.
        return when (this) {
            is Either.Right -> {
                val list = value
                if (list.isNullOrEmpty()) {
                    Either.left(
                        GamebaseError.newErrorWithAppendMessage(
                            "com.pridalio.android.gamebase.toastiap.GamebaseToastIap",
                            4006,
                            "with marketItemId '$marketItemId'."
                        )
                    )
                } else {
                    // Example: two server products for one marketItemId send one report, and the
                    // first one's gamebaseProductId fills the receipt.
                    if (list.size > 1) {
                        sendInternalReport(
                            "GamebaseToastIap.Either.firstOrFail",
                            "The store code '${storeCode}' does not support N:1 items.\n" +
                                    "Two or more 'gamebaseProductId's are mapped to one marketItemId '$marketItemId'.\n : ${list.joinToString()}"
                        )
                    }
                    Either.right(list[0])
                }
            }

            is Either.Left -> this as Either<GamebaseException, GamebaseProduct>
        }
    }

    /**
     * Runs the store's purchase call on the main dispatcher and returns its (receipt, exception)
     * pair; the calling coroutine then resumes on its own dispatcher.
     */
    private suspend fun suspendPurchase(
        purchasable: GamebaseToastPurchasable,
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        gamebasePayload: JSONObject
    ): Pair<PurchasableReceipt?, GamebaseException?> = withContext(context = Dispatchers.Main) {
        purchasable.purchase(activity, storeCode, itemSeq, gamebasePayload)
    }

    /**
     * The product-id variant also passes the marketItemId from the server, gamebaseProductId, and
     * the developer payload, which may be null.
     */
    private suspend fun suspendPurchase(
        purchasable: GamebaseToastPurchasable,
        activity: Activity,
        storeCode: String,
        marketItemId: String,
        gamebaseProductId: String,
        gamebasePayload: JSONObject,
        developerPayload: String?,
    ): Pair<PurchasableReceipt?, GamebaseException?> = withContext(context = Dispatchers.Main) {
        purchasable.purchase(activity, storeCode, marketItemId, gamebaseProductId, gamebasePayload, developerPayload)
    }

    /**
     * A store update while logged in: the purchases not consumed yet go to the game's event
     * handlers as one purchaseUpdated event (a JSON list of receipts).
     */
    private fun checkPurchaseReady(purchasable: GamebaseToastPurchasable) {
        // Without a current activity nothing happens and no event is raised. Any error, including
        // a failed toCheckError, raises no event; a success with a null or empty list still raises
        // one.
        val activity = GamebaseCore.getInstance().currentActivity ?: return
        requestItemListOfNotConsumedInternal(
            appKey = mGBIapConfiguration.appKey,
            webSocket = mWebSocket,
            purchasable = purchasable,
            activity = activity,
            purchasableConfiguration = PurchasableConfiguration.newBuilder().build(),
            storeCode = storeCode,
            coroutineBlockMessage = "GamebaseToastIap.checkPurchaseReady",
            callback = GamebaseDataCallback { list, exception ->
                if (isSuccess(exception)) {
                    GamebaseEventHandlerManager.notifyEvent(GamebaseEventMessage("purchaseUpdated", JsonUtil.toJson(list)))
                }
            }
        )
    }

    /**
     * Chooses which server lists suspendGbServerItemList returns.
     */
    enum class RequestItemType {
        ONLY_VALID, ALL
    }

    /**
     * A single-product response. from() returns null for null input or for any parse failure
     * instead of throwing.
     */
    data class GamebaseProductResponse(
        val product: GamebaseProduct?
    ) : ValueObject() {
        /**
         * The JSON form comes from ValueObject.toJsonString.
         */
        override fun toString(): String {
            return toJsonString()
        }

        companion object {
            @JvmStatic
            fun from(jsonString: String?): GamebaseProductResponse? {
                return if (jsonString != null) {
                    try {
                        ValueObject.fromJson(jsonString, GamebaseProductResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                } else null
            }
        }
    }

    /**
     * The server list response: products and invalidProducts arrive separately, and either may be
     * null. from() gives null on null input or a parse failure.
     */
    data class GamebaseProductListResponse(
        val products: List<GamebaseProduct>?,
        val invalidProducts: List<GamebaseProduct>?
    ) : ValueObject() {
        override fun toString(): String {
            return toJsonString()
        }

        companion object {
            @JvmStatic
            fun from(jsonString: String?): GamebaseProductListResponse? {
                return if (jsonString != null) {
                    try {
                        ValueObject.fromJson(jsonString, GamebaseProductListResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                } else null
            }
        }
    }

    /**
     * Links a store marketItemId to the game's gamebaseProductId. When lists are joined, isActive
     * is ANDed with the store item's flag.
     */
    data class GamebaseProduct(
        val marketItemId: String?,
        val gamebaseProductId: String?,
        val gamebaseProductName: String?,
        val isActive: Boolean
    ) : ValueObject() {
        /**
         * This JSON text is what firstOrFail's internal report shows when it joins the list.
         */
        override fun toString(): String {
            return toJsonString()
        }
    }

    companion object {
        @JvmStatic
        private fun isLoggedIn(): Boolean {
            return Gamebase.getUserID()?.isNotBlank() ?: false
        }

        /**
         * Logged out: only a purchaseUpdated event with an empty string is raised. Logged in: an
         * intent carrying INAPP_PURCHASE_DATA is ignored; otherwise the unconsumed purchases are
         * reloaded through checkPurchaseReady, provided the core holds a module with a
         * purchasable.
         */
        fun onReceivedBroadcast(context: Context?, intent: Intent?) {
            if (isLoggedIn().not()) {
                // 비로그인 상태
                GamebaseEventHandlerManager.notifyEvent(GamebaseEventMessage("purchaseUpdated", ""))
                return
            }
            // A null intent does not return here, so it still triggers the reload.
            if (intent?.hasExtra("INAPP_PURCHASE_DATA") == true) {
                return
            }
            Logger.d("GamebaseToastIap", "GamebaseToastIap.onReceivedBroadcast() : $intent")
            // The module is found through GamebaseCore rather than a stored reference, so the
            // reload uses whichever instance, and whichever storeCode, the core holds at this
            // moment.
            val gamebaseToastIap = GamebaseCore.getInstance().toastIap
            val purchasable = gamebaseToastIap?.purchasable
            if (gamebaseToastIap != null && purchasable != null) {
                gamebaseToastIap.checkPurchaseReady(purchasable)
            }
        }
    }
}

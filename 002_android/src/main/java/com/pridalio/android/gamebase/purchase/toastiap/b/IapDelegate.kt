/*
 * Wraps the IAP SDK behind one shared instance. Construction registers a single purchases-updated
 * listener. launchPurchaseFlow stores the caller's callback and store code in fields that this
 * listener reads, so a purchase result reaches the callback of the flow that started it and frees
 * the slot for the next flow. The query methods pass the SDK's answers to their callbacks after
 * mapping products to PurchasableItem and purchases through the shared fill extension.
 */
package com.pridalio.android.gamebase.purchase.toastiap.b

import android.app.Activity
import com.cynovio.android.ServiceZone
import com.cynovio.android.iap.CynoVioIap
import com.cynovio.android.iap.CynoVioIapConfiguration
import com.cynovio.android.iap.IapProductDetails
import com.cynovio.android.iap.IapPurchase
import com.cynovio.android.iap.IapPurchaseFlowParams
import com.cynovio.android.iap.IapQueryPurchasesParams
import com.cynovio.android.iap.IapResult
import com.cynovio.android.iap.IapService
import com.cynovio.android.iap.IapSubscriptionStatus
import com.pridalio.android.gamebase.base.a.ZoneType
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.gamebase.base.receipt.PurchasableReceiptBase
import com.pridalio.android.gamebase.purchase.toastiap.e.PurchasesResponseListener
import com.pridalio.android.gamebase.purchase.toastiap.iap.GbIapInProgressException
import org.json.JSONObject

/**
 * The IapDelegate: starts the cloud SDK's purchase service with the Gamebase configuration and
 * gives its answers as Gamebase items and receipts. The store's active items come first, the
 * others in the second list. One purchase flow runs at a time; its result comes from the
 * service's purchase updates.
 */
class IapDelegate private constructor() {
    /**
     * Non-null only while a purchase flow is open. It is volatile, so the value written in
     * launchPurchaseFlow is visible to the listener on whatever thread it runs.
     */
    @Volatile
    private var purchaseCallback: ((String, IapResult, PurchasableReceipt?) -> Unit)? = null
    /**
     * Store code given to launchPurchaseFlow, handed back to its callback.
     */
    private var purchaseStoreCode = ""

    init {
        // Registered in the constructor, which only the companion's instance calls.
        CynoVioIap.registerPurchasesUpdatedListener(IapService.PurchasesUpdatedListener { results ->
            val callback = purchaseCallback ?: return@PurchasesUpdatedListener
            purchaseCallback = null
            // Only the first result of the batch is reported, and a result without a purchase
            // gives a null receipt.
            val result = results.first()
            callback(purchaseStoreCode, result.result, result.purchase?.let { PurchasableReceipt().fill(it) })
        })
    }

    /** Starts the service; throws when the configuration is not usable (e.g. no app key). */
    fun initialize(configuration: GamebaseToastIapConfiguration) {
        // Alpha and beta zone types select their own service zones; every other value selects
        // REAL.
        val zone = when {
            ZoneType.isAlpha(configuration.zoneType) -> ServiceZone.ALPHA
            ZoneType.isBeta(configuration.zoneType) -> ServiceZone.BETA
            else -> ServiceZone.REAL
        }
        CynoVioIap.initialize(
            CynoVioIapConfiguration.newBuilder(configuration.activity)
                .setAppKey(configuration.appKey)
                .setStoreCode(configuration.storeCode)
                .setServiceZone(zone)
                .build()
        )
    }

    fun isInitialized(): Boolean = CynoVioIap.isInitialized()

    fun queryProductDetails(
        activity: Activity,
        storeCode: String,
        callback: (String, IapResult, List<PurchasableItem>?, List<PurchasableItem>?) -> Unit
    ) {
        CynoVioIap.queryProductDetails(activity) { result, details ->
            val items = details.map { it.toItem() }
            // Splits one mapped list while keeping the SDK's order: active A, inactive B and
            // active C give [A, C] and [B].
            callback(storeCode, result, items.filter { it.isActive }, items.filterNot { it.isActive })
        }
    }

    @Throws(GbIapInProgressException::class)
    fun launchPurchaseFlow(
        activity: Activity,
        storeCode: String,
        detail: com.pridalio.android.gamebase.purchase.toastiap.d.PurchaseDetail,
        callback: (String, IapResult, PurchasableReceipt?) -> Unit
    ) {
        // The test and the claim share one lock, so two concurrent calls cannot both pass the null
        // check.
        synchronized(this) {
            if (purchaseCallback != null) throw GbIapInProgressException("A purchase flow is already in progress.")
            purchaseCallback = callback
            purchaseStoreCode = storeCode
        }
        val params = IapPurchaseFlowParams.newBuilder()
            .setProductId(detail.productId)
            .setPayload(detail.gamebasePayload)
            .setDeveloperPayload(detail.developerPayload)
            .build()
        // If the launch itself throws, the slot is freed so a later flow is not refused, and the
        // exception still reaches the caller.
        try {
            CynoVioIap.launchPurchaseFlow(activity, params)
        } catch (e: RuntimeException) {
            purchaseCallback = null
            throw e
        }
    }

    fun queryConsumablePurchases(
        activity: Activity?,
        storeCode: String,
        configuration: PurchasableConfiguration,
        callback: (String, IapResult, List<PurchasableReceipt>?) -> Unit
    ) {
        // checkNotNull throws IllegalStateException for a null activity before the SDK is called.
        CynoVioIap.queryConsumablePurchases(checkNotNull(activity), IapQueryPurchasesParams.newBuilder().build()) { result, purchases ->
            callback(storeCode, result, purchases.map { PurchasableReceipt().fill(it) })
        }
    }

    fun queryActivatedPurchases(activity: Activity, storeCode: String, configuration: PurchasableConfiguration, listener: PurchasesResponseListener) {
        // Uses the same receipt mapping as the consumable query, but answers through a
        // PurchasesResponseListener.
        CynoVioIap.queryActivatedPurchases(activity, IapQueryPurchasesParams.newBuilder().build()) { result, purchases ->
            listener.onPurchasesResponse(storeCode, result, purchases.map { PurchasableReceipt().fill(it) })
        }
    }

    fun querySubscriptionsStatus(
        activity: Activity,
        storeCode: String,
        includeExpiredSubscriptions: Boolean,
        callback: (String, IapResult, List<PurchasableSubscriptionStatus>?) -> Unit
    ) {
        CynoVioIap.querySubscriptionsStatus(activity, includeExpiredSubscriptions) { result, statuses ->
            callback(storeCode, result, statuses.map { it.toStatus() })
        }
    }

    private fun IapProductDetails.toItem() = PurchasableItem(
        itemSeq = productSeq,
        marketItemId = productId,
        itemName = productTitle,
        price = price,
        currency = priceCurrencyCode,
        productType = productType,
        isActive = isActive
    )

    /**
     * fill(this) compiles because a subscription status is an IapPurchase. The status code is then
     * copied onto the filled object.
     */
    private fun IapSubscriptionStatus.toStatus() =
        PurchasableSubscriptionStatus().fill(this).also { it.statusCode = statusCode }

    /** The Gamebase product id travels in the Gamebase payload of the purchase. */
    private fun <T : PurchasableReceiptBase> T.fill(purchase: IapPurchase): T = apply {
        marketItemId = purchase.productId
        // A payload of {"gamebaseProductId":"gem_100"} gives gem_100. A missing payload, text that
        // is not JSON, or an absent or empty id gives null.
        gamebaseProductId = purchase.payload
            ?.let { runCatching { JSONObject(it).optString("gamebaseProductId") }.getOrNull() }
            ?.takeIf { it.isNotEmpty() }
        itemSeq = purchase.productSeq
        price = purchase.price
        currency = purchase.priceCurrencyCode
        purchaseToken = purchase.purchaseToken
        productType = purchase.productType
        storeCode = purchase.storeCode
        payload = purchase.developerPayload
        purchaseTime = purchase.purchaseTime
        expiryTime = purchase.expiryTime
    }

    companion object {
        /**
         * Exposed to Java as a plain static field, IapDelegate.instance.
         */
        @JvmField
        val instance = IapDelegate()
    }
}

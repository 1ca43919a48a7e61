/*
 * Each method takes the purchase module as a nullable argument and forwards the call, with the
 * same activity and callback, to the matching GamebaseToastIap method. When toastIap is null, the
 * safe call yields null, so the elvis branch calls the callback at once with null data and a
 * NOT_INITIALIZED error. The class keeps no state; the caller decides which module instance, if
 * any, to pass.
 */
package com.pridalio.android.gamebase.iaphelper

import android.app.Activity
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap

/**
 * Hands the purchase calls of Gamebase to the purchase module; without one (not initialized)
 * each answers error 1.
 */
object IapHelper {
    /**
     * Domain string for the not-initialized error, naming this class.
     */
    private const val DOMAIN = "com.pridalio.android.gamebase.iaphelper.IapHelper"

    /**
     * Builds a new exception on each call, appending the fixed message to the NOT_INITIALIZED
     * error.
     */
    private fun notInitialized(): GamebaseException = GamebaseError.newErrorWithAppendMessage(
        DOMAIN, GamebaseError.NOT_INITIALIZED, "Gamebase is not initialized. Please initialize Gamebase first."
    )

    @JvmStatic
    fun requestPurchasableItemList(toastIap: GamebaseToastIap?, activity: Activity, callback: GamebaseDataCallback<List<PurchasableItem>?>) {
        // Asks the module for the purchasable item list. With no module, the callback still runs
        // once, synchronously, with null data.
        toastIap?.requestItemListPurchasable(activity, callback) ?: callback.onCallback(null, notInitialized())
    }

    @JvmStatic
    fun requestItemList(toastIap: GamebaseToastIap?, activity: Activity, callback: GamebaseDataCallback<List<PurchasableItem>?>) {
        // Goes to the module's IAP console list, which is a different call from
        // requestPurchasableItemList.
        toastIap?.requestItemListAtIAPConsole(activity, callback) ?: callback.onCallback(null, notInitialized())
    }

    @JvmStatic
    fun requestPurchase(
        toastIap: GamebaseToastIap?,
        activity: Activity,
        gamebaseProductId: String,
        payload: String?,
        callback: GamebaseDataCallback<PurchasableReceipt?>
    ) {
        // Passes the product id and optional payload on unchanged.
        toastIap?.requestPurchase(activity, gamebaseProductId, payload, callback) ?: callback.onCallback(null, notInitialized())
    }

    @JvmStatic
    fun requestPurchaseById(toastIap: GamebaseToastIap?, activity: Activity, itemSeq: Long, callback: GamebaseDataCallback<PurchasableReceipt?>) {
        // Calls the same module method name as requestPurchase; the Long itemSeq argument selects
        // the other overload.
        toastIap?.requestPurchase(activity, itemSeq, callback) ?: callback.onCallback(null, notInitialized())
    }

    @JvmStatic
    fun requestNotConsumedItems(
        toastIap: GamebaseToastIap?,
        activity: Activity,
        configuration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableReceipt>?>
    ) {
        // Passes the configuration through unchanged.
        toastIap?.requestItemListOfNotConsumed(activity, configuration, callback) ?: callback.onCallback(null, notInitialized())
    }

    @JvmStatic
    fun requestActivatedPurchases(
        toastIap: GamebaseToastIap?,
        activity: Activity,
        configuration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableReceipt>?>
    ) {
        toastIap?.requestActivatedPurchases(activity, configuration, callback) ?: callback.onCallback(null, notInitialized())
    }

    @JvmStatic
    fun requestSubscriptionsStatus(
        toastIap: GamebaseToastIap?,
        activity: Activity,
        configuration: PurchasableConfiguration,
        callback: GamebaseDataCallback<List<PurchasableSubscriptionStatus>?>
    ) {
        // Also takes the configuration, and answers with a list of subscription statuses.
        toastIap?.requestSubscriptionsStatus(activity, configuration, callback) ?: callback.onCallback(null, notInitialized())
    }

    @JvmStatic
    fun requestRetryTransaction(
        toastIap: GamebaseToastIap?,
        activity: Activity,
        callback: GamebaseDataCallback<PurchasableRetryTransactionResult?>
    ) {
        // Takes no configuration, and answers with a single retry-transaction result.
        toastIap?.requestRetryTransaction(activity, callback) ?: callback.onCallback(null, notInitialized())
    }
}

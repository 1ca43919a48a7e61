/*
 * Declares the store adapter's operations in callback form and builds convenience forms on top of
 * them. The two-argument product list joins both lists the adapter returns: items [A] with
 * otherItems null and no error give [A], while any error gives a null list. The suspend purchase
 * forms wrap the callback versions with suspendCoroutine and return the receipt and the error
 * together as a Pair instead of throwing.
 */
package com.pridalio.android.gamebase.base.purchase

import android.app.Activity
import com.pridalio.android.gamebase.base.GamebaseException
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The store adapter that GamebaseToastIap drives. Implementations answer through callbacks; the
 * default members give the same calls in the forms that GamebaseToastIap uses.
 */
interface GamebaseToastPurchasable {
    /**
     * Reports a failed setup as the returned exception rather than by throwing.
     */
    fun init(gbIapConfiguration: GamebaseToastIapConfiguration): GamebaseException?

    fun requestProductDetails(
        activity: Activity,
        storeCode: String,
        callback: (List<PurchasableItem>?, List<PurchasableItem>?, GamebaseException?) -> Unit
    )

    fun purchase(
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        gamebasePayload: JSONObject,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    )

    /**
     * Names the item by its store id and the game's product id instead of by itemSeq, and
     * developerPayload may be null.
     */
    fun purchase(
        activity: Activity,
        storeCode: String,
        marketItemId: String,
        gamebaseProductId: String,
        gamebasePayload: JSONObject,
        developerPayload: String?,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    )

    /**
     * Unlike the other queries, this one accepts a null activity.
     */
    fun requestConsumablePurchases(
        activity: Activity?,
        storeCode: String,
        purchasableConfiguration: PurchasableConfiguration,
        callback: (List<PurchasableReceipt>?, GamebaseException?) -> Unit
    )

    fun requestActivatedPurchases(
        activity: Activity,
        storeCode: String,
        purchasableConfiguration: PurchasableConfiguration,
        callback: (List<PurchasableReceipt>?, GamebaseException?) -> Unit
    )

    fun requestSubscriptionsStatus(
        activity: Activity,
        storeCode: String,
        purchasableConfiguration: PurchasableConfiguration,
        callback: (List<PurchasableSubscriptionStatus>?, GamebaseException?) -> Unit
    )

    /** Both item lists of the store as one. */
    fun requestProductDetails(
        activity: Activity,
        storeCode: String,
        callback: (List<PurchasableItem>?, GamebaseException?) -> Unit
    ) = requestProductDetails(activity, storeCode) { items, otherItems, exception ->
        callback(if (exception == null) items.orEmpty() + otherItems.orEmpty() else null, exception)
    }

    /**
     * The adapter must call back exactly once: a second call makes resume throw
     * IllegalStateException, and no call leaves the coroutine suspended.
     */
    suspend fun purchase(
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        gamebasePayload: JSONObject
    ): Pair<PurchasableReceipt?, GamebaseException?> = suspendCoroutine { continuation ->
        purchase(activity, storeCode, itemSeq, gamebasePayload) { receipt, exception ->
            continuation.resume(receipt to exception)
        }
    }

    suspend fun purchase(
        activity: Activity,
        storeCode: String,
        marketItemId: String,
        gamebaseProductId: String,
        gamebasePayload: JSONObject,
        developerPayload: String?
    ): Pair<PurchasableReceipt?, GamebaseException?> = suspendCoroutine { continuation ->
        purchase(activity, storeCode, marketItemId, gamebaseProductId, gamebasePayload, developerPayload) { receipt, exception ->
            continuation.resume(receipt to exception)
        }
    }
}

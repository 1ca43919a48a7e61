/*
 * Declares the callback shapes of the IAP layer. Each one extends the empty ToastIapListener, so
 * any of them can be held under that one type.
 */
package com.pridalio.android.gamebase.purchaselistener

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.receipt.PurchasableReceiptBase
import org.json.JSONObject

/** Any listener of GamebaseToastIap; each kind below hears its own events. */
interface ToastIapListener

interface ToastIapInitListener : ToastIapListener {
    fun onInitFinished(iapAppKey: String, purchaseInitSettings: JSONObject?, exception: GamebaseException?)
}

interface ToastIapValidReceiptListener : ToastIapListener {
    /**
     * Carries a single receipt, a list of receipts and an exception, each of which may be null.
     */
    fun onValidReceiptResult(
        iapAppKey: String,
        receipt: PurchasableReceiptBase?,
        receipts: List<PurchasableReceipt>?,
        exception: GamebaseException?
    )
}

interface ToastIapConsumeListener : ToastIapListener {
    fun onItemConsumed(storeCode: String, receipt: PurchasableReceipt)
}

interface ToastIapPurchaseListener : ToastIapListener {
    /**
     * The item sequence, product id and payload are parameters of their own, so they can be
     * reported even when receipt is null.
     */
    fun onPurchaseResult(
        iapAppKey: String,
        storeCode: String,
        itemSeq: Long?,
        gamebaseProductId: String?,
        payload: String?,
        receipt: PurchasableReceipt?,
        exception: GamebaseException?
    )
}

package com.pridalio.android.gamebase.purchase.toastiap.e

import com.cynovio.android.iap.IapResult
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

/**
 * Hears the store's answer to a purchase query, as Gamebase receipts.
 */
fun interface PurchasesResponseListener {
    fun onPurchasesResponse(storeCode: String, result: IapResult, purchases: List<PurchasableReceipt>?)
}

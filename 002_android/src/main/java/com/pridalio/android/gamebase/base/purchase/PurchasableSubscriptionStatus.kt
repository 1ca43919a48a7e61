package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.receipt.PurchasableReceiptBase

/**
 * A subscription of the store with its state (0 active, 1 expired).
 */
class PurchasableSubscriptionStatus : PurchasableReceiptBase() {
    var statusCode: Int = 0
}

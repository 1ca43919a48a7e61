package com.pridalio.android.gamebase.base.receipt

import com.pridalio.android.gamebase.base.ValueObject

/**
 * What every store receipt tells: the store item, the game's product id and the payment.
 * `payload` is the developer's payload of the purchase.
 */
open class PurchasableReceiptBase : ValueObject() {
    var marketItemId: String = ""
    var gamebaseProductId: String? = null
    var itemSeq: Long = 0
    var price: Double = 0.0
    var currency: String? = null
    var purchaseToken: String? = null
    var productType: String? = null
    var storeCode: String? = null
    var payload: String? = null
    var purchaseTime: Long = 0
    var expiryTime: Long = 0
}

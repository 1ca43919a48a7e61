package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.ValueObject

/**
 * An item of the store, joined with the game server's product (id, name, active flag).
 */
class PurchasableItem(
    val itemSeq: Long = 0,
    val marketItemId: String = "",
    var gamebaseProductId: String? = null,
    var itemName: String? = null,
    val price: Double = 0.0,
    val currency: String? = null,
    val productType: String? = null,
    var isActive: Boolean = false
) : ValueObject() {
    companion object {
        @JvmStatic
        fun from(json: String?): PurchasableItem? = fromJson(json, PurchasableItem::class.java)
    }
}

package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.receipt.PurchasableReceiptBase

/**
 * A purchase of the store, as a receipt.
 */
class PurchasableReceipt : PurchasableReceiptBase()

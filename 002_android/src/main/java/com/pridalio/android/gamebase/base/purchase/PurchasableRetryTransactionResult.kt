package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The result of requestRetryTransaction; the retry answers none yet (null on success).
 */
class PurchasableRetryTransactionResult : ValueObject()

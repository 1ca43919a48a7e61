package com.pridalio.android.gamebase.purchase.toastiap.e

import com.cynovio.android.iap.IapResult
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException

/**
 * Turns a failed answer of the cloud purchase service into the Gamebase purchase error, with the
 * service's own code and message as the cause.
 */
object IapErrors {
    @JvmStatic
    fun toGamebaseException(result: IapResult, domain: String): GamebaseException {
        val code = when (result.code) {
            IapResult.USER_CANCELED -> GamebaseError.PURCHASE_USER_CANCELED
            IapResult.ITEM_UNAVAILABLE -> GamebaseError.PURCHASE_INACTIVE_PRODUCT_ID
            else -> GamebaseError.PURCHASE_EXTERNAL_LIBRARY_ERROR
        }
        return GamebaseError.newError(domain, code, GamebaseException("CynoVio IAP", result.code, result.message))
    }
}

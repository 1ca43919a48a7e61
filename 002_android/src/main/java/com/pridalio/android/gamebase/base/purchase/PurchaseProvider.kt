package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.exception.ProviderNotFoundException

/**
 * Creates the store adapter by name, so the purchase module stays optional in a build.
 */
object PurchaseProvider {
    private const val TOAST_PURCHASABLE = "com.pridalio.android.gamebase.purchase.toastiap.PurchaseIAPAdapter"

    @JvmStatic
    @Throws(ProviderNotFoundException::class)
    fun newToastPurchasable(): GamebaseToastPurchasable? {
        return try {
            Class.forName(TOAST_PURCHASABLE).getDeclaredConstructor().newInstance() as? GamebaseToastPurchasable
        } catch (e: ReflectiveOperationException) {
            throw ProviderNotFoundException("$TOAST_PURCHASABLE is not found.", e)
        }
    }
}

/*
 * Describes what a purchase flow needs and builds it step by step. The builder collects the
 * product id and two optional payloads, and build checks only the product id.
 */
package com.pridalio.android.gamebase.purchase.toastiap.d

/**
 * What to buy: the store's product id with the Gamebase and developer payloads.
 */
class PurchaseDetail(val productId: String, val gamebasePayload: String?, val developerPayload: String?)

/**
 * Builds a purchase detail.
 */
class PurchaseDetailBuilder private constructor() {
    private var productId: String? = null
    private var gamebasePayload: String? = null
    private var developerPayload: String? = null

    fun setProductId(productId: String): PurchaseDetailBuilder = apply { this.productId = productId }

    fun setGamebasePayload(gamebasePayload: String): PurchaseDetailBuilder = apply { this.gamebasePayload = gamebasePayload }

    fun setDeveloperPayload(developerPayload: String?): PurchaseDetailBuilder = apply { this.developerPayload = developerPayload }

    /**
     * Without a setProductId call this throws IllegalArgumentException with the message "productId
     * is null". Payloads that were never set stay null.
     */
    fun build(): PurchaseDetail = PurchaseDetail(requireNotNull(productId) { "productId is null" }, gamebasePayload, developerPayload)

    companion object {
        fun newBuilder(): PurchaseDetailBuilder = PurchaseDetailBuilder()
    }
}

package com.pridalio.android.gamebase.purchase.toastiap.d

/**
 * What to buy: the store's product id with the Gamebase and developer payloads.
 */
class a(val productId: String, val gamebasePayload: String?, val developerPayload: String?)

/**
 * Builds a purchase detail: c = product id, b = Gamebase payload, a(String) = developer payload,
 * a() = build.
 */
class b private constructor() {
    private var productId: String? = null
    private var gamebasePayload: String? = null
    private var developerPayload: String? = null

    fun c(productId: String): b = apply { this.productId = productId }

    fun b(gamebasePayload: String): b = apply { this.gamebasePayload = gamebasePayload }

    fun a(developerPayload: String?): b = apply { this.developerPayload = developerPayload }

    fun a(): a = a(requireNotNull(productId) { "productId is null" }, gamebasePayload, developerPayload)

    companion object {
        fun a(): b = b()
    }
}

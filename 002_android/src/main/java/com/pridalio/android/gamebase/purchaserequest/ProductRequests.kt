/*
 * Three server requests to the "iap" product API. Each is built with the current server API
 * version, app id and access token, and each parses its own answer. ProductListRequest yields the
 * whole list response, ProductRequest yields one product, and MarketItemProductRequest yields the
 * product list for one store item id.
 */
package com.pridalio.android.gamebase.purchaserequest

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.message.GamebaseRequest
import com.pridalio.android.gamebase.message.ResponseMessage
import com.pridalio.android.gamebase.message.ResponseParser
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap.GamebaseProduct
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap.GamebaseProductListResponse
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap.GamebaseProductResponse

/**
 * The game server's product table (product "iap"): the products of the app, valid and not.
 */
class ProductListRequest : GamebaseRequest(
    "iap", "getProducts",
    GamebaseSystemInfo.getInstance().serverApiVersion, GamebaseSystemInfo.getInstance().appId,
    Gamebase.getAccessToken()
), ResponseParser<GamebaseProductListResponse?> {
    /**
     * Parses the response's text form, and a null result is passed to the caller unchanged.
     */
    override fun parse(response: ResponseMessage) = GamebaseProductListResponse.from(response.toString())
}

/**
 * The product of a Gamebase product id; the answer must hold it.
 */
class ProductRequest(gamebaseProductId: String) : GamebaseRequest(
    "iap", "getProduct",
    GamebaseSystemInfo.getInstance().serverApiVersion, GamebaseSystemInfo.getInstance().appId,
    Gamebase.getAccessToken()
), ResponseParser<GamebaseProduct> {
    init {
        putParameter("gamebaseProductId", gamebaseProductId)
    }

    /**
     * checkNotNull turns a missing response or product into IllegalStateException, whereas the
     * other two parsers can return null.
     */
    override fun parse(response: ResponseMessage): GamebaseProduct =
        checkNotNull(GamebaseProductResponse.from(response.toString())?.product) { "No product in $response" }
}

/**
 * The products whose store item is the given market item id.
 */
class MarketItemProductRequest(marketItemId: String) : GamebaseRequest(
    "iap", "getProductsByMarketItemId",
    GamebaseSystemInfo.getInstance().serverApiVersion, GamebaseSystemInfo.getInstance().appId,
    Gamebase.getAccessToken()
), ResponseParser<List<GamebaseProduct>?> {
    init {
        putParameter("marketItemId", marketItemId)
    }

    /**
     * Gives null when the list response itself is null, because the safe call stops there.
     */
    override fun parse(response: ResponseMessage) = GamebaseProductListResponse.from(response.toString())?.products
}

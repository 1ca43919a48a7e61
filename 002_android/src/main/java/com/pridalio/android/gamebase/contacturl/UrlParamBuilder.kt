/*
 * createDefaultParameters encodes each value once. toQueryString joins the entries as key=value
 * pairs with no further encoding. appendQuery attaches the resulting query to a URL.
 */
package com.pridalio.android.gamebase.contacturl

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.contact.ContactConfiguration
import java.net.URLEncoder

/**
 * The query of a customer-service URL. Values in the maps are already URL-encoded.
 */
object UrlParamBuilder {
    fun createDefaultParameters(csType: String, systemInfo: GamebaseSystemInfo, configuration: ContactConfiguration): MutableMap<String, String> =
        mutableMapOf(
            "csType" to encode(csType),
            "appId" to encode(systemInfo.appId),
            "clientVersion" to encode(systemInfo.appVersion),
            "storeCode" to encode(systemInfo.storeCode),
            "lang" to encode(systemInfo.displayLanguageCode),
            "sdkVersion" to encode(Gamebase.getSDKVersion()),
            "os" to "AOS",
        )

    /**
     * A null becomes an empty string. URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c".
     */
    fun encode(text: String?): String = URLEncoder.encode(text ?: "", "UTF-8")

    fun toQueryString(parameters: Map<String, String>): String = parameters.entries.joinToString("&") { "${it.key}=${it.value}" }

    /**
     * An empty query leaves url unchanged. With query "y=2", "page?x=1" gives "page?x=1&y=2" and
     * "page" gives "page?y=2".
     */
    fun appendQuery(url: String, query: String): String = when {
        query.isEmpty() -> url
        url.contains('?') -> "$url&$query"
        else -> "$url?$query"
    }
}

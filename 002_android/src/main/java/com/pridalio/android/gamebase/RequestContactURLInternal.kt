package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.contact.ContactConfiguration
import com.pridalio.android.gamebase.contacturl.UrlParamBuilder
import com.pridalio.android.gamebase.util.runOnMainThread
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Builds the customer service URL from the default, additional and configured parameters
 * and delivers it to [callback] on the main thread.
 */
internal fun requestContactURLInternal(
    csType: String,
    configuration: ContactConfiguration,
    additionalParams: Map<String, String>,
    csUrl: String,
    callback: GamebaseDataCallback<String>,
): suspend CoroutineScope.() -> Unit = {
    val parameters = UrlParamBuilder.createDefaultParameters(csType, GamebaseSystemInfo.getInstance(), configuration)
    parameters.putAll(additionalParams)

    // Configured parameters with an empty key are skipped; empty values are sent as "".
    parameters.putAll(
        configuration.additionalParameters
            .filter { !it.key.isNullOrEmpty() }
            .map { (key, value) ->
                UrlParamBuilder.encode(key) to UrlParamBuilder.encode(if (value.isNullOrEmpty()) "" else value)
            }
    )
    configuration.userName?.let { parameters["userName"] = UrlParamBuilder.encode(it) }

    val url = UrlParamBuilder.appendQuery(csUrl, UrlParamBuilder.toQueryString(parameters))
    Logger.d("GamebaseContact", "CS URL : $url")
    if (url.length > 7446) {
        // The URL is still delivered to the callback when it is too long; the report only records
        // the URL and its length.
        sendInternalReport(
            "GamebaseContact.requestContactURLInternal",
            "Request URL is too long.",
            null,
            JSONObject().put("URL", url).put("length", url.length),
        )
    }

    runOnMainThread { callback.onCallback(url, null) }
}

/*
 * Holds the settings used to start in-app purchases and turns every field except the activity into
 * a JSONObject.
 */
package com.pridalio.android.gamebase.base.purchase

import android.app.Activity
import com.pridalio.android.gamebase.base.ValueObject
import org.json.JSONObject

data class GamebaseToastIapConfiguration(
    val activity: Activity,
    val appKey: String,
    val storeIdMap: Map<String, String>,
    val storeCode: String,
    val zoneType: String,
    val isLaunchingSandbox: Boolean
) : ValueObject() {

    fun toPurchaseInitSettings(): JSONObject {
        return JSONObject().apply {
            put("appKey", appKey)
            // The map becomes a nested JSON object with the same keys and values.
            put("storeIdMap", JSONObject(storeIdMap))
            put("storeCode", storeCode)
            put("zoneType", zoneType)
            put("isLaunchingSandbox", isLaunchingSandbox)
        }
    }
}

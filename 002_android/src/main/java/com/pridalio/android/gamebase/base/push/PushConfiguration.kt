package com.pridalio.android.gamebase.base.push

import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import org.json.JSONObject

/**
 * The user's push agreements, with the language of the messages.
 */
class PushConfiguration @JvmOverloads constructor(
    val pushEnabled: Boolean,
    val adAgreement: Boolean,
    val adAgreementNight: Boolean,
    val displayLanguageCode: String? = null,
    val requestNotificationPermission: Boolean = true
) : ValueObject() {
    companion object {
        /**
         * Reads the terms result's "agreePush": the agreed kinds among "push", "ad" and "adNight",
         * comma-separated. Null without it.
         */
        @JvmStatic
        fun from(container: GamebaseDataContainer?): PushConfiguration? {
            val json = container?.let { JSONObject(it.toString()) } ?: return null
            if (!json.has("agreePush")) return null
            val agreed = json.getString("agreePush").split(",").map { it.trim() }
            return PushConfiguration("push" in agreed, "ad" in agreed, "adNight" in agreed)
        }
    }
}

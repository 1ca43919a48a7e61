package com.pridalio.android.gamebase.base.push.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * How a push notification is shown.
 */
class GamebaseNotificationOptions @JvmOverloads constructor(
    val foregroundEnabled: Boolean = false,
    val badgeEnabled: Boolean = true,
    val soundEnabled: Boolean = true,
    val priority: Int = 0,
    val smallIconName: String? = null,
    val soundFileName: String? = null
) : ValueObject() {
    companion object {
        @JvmStatic
        fun from(json: String?): GamebaseNotificationOptions? =
            fromJson(json, GamebaseNotificationOptions::class.java) as GamebaseNotificationOptions?
    }
}

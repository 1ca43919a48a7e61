package com.pridalio.android.gamebase.base.push.data

import android.app.Notification
import com.pridalio.android.gamebase.base.ValueObject

/**
 * How a push notification is shown; the small icon is a drawable's name.
 */
class GamebaseNotificationOptions @JvmOverloads constructor(
    val foregroundEnabled: Boolean = true,
    val badgeEnabled: Boolean = true,
    val priority: Int = Notification.PRIORITY_HIGH,
    val smallIconName: String? = null
) : ValueObject() {
    companion object {
        @JvmStatic
        fun from(json: String?): GamebaseNotificationOptions? =
            fromJson(json, GamebaseNotificationOptions::class.java)
    }
}

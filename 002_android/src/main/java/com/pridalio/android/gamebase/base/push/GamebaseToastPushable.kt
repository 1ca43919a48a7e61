/*
 * Declares what a push adapter offers: setup, token registration and removal, queries of the
 * stored settings and token, and the notification options and channel. Setup returns its error
 * directly, while registerToken, unregisterToken and the two queries answer through callbacks
 * whose exception argument carries any failure.
 */
package com.pridalio.android.gamebase.base.push

import android.app.Activity
import android.content.Context
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo

/**
 * The push adapter that GamebaseToastPush drives.
 */
interface GamebaseToastPushable {
    fun initialize(activity: Activity, gamebasePushInitSettings: GamebaseToastPushInitSettings): GamebaseException?

    fun registerToken(
        activity: Activity,
        pushConfiguration: PushConfiguration,
        notificationOptions: GamebaseNotificationOptions?,
        callback: (GamebaseException?) -> Unit
    )

    fun unregisterToken(activity: Activity, callback: (String?, GamebaseException?) -> Unit)

    fun queryPush(activity: Activity, callback: (PushConfiguration?, GamebaseException?) -> Unit)

    fun queryTokenInfo(activity: Activity, callback: (GamebasePushTokenInfo?, GamebaseException?) -> Unit)

    /**
     * Answers synchronously, and its type rules out null.
     */
    fun getNotificationOptions(context: Context): GamebaseNotificationOptions

    fun createNotificationChannel(context: Context)
}

/*
 * Forwards each push call to the given GamebaseToastPush. When that module is null, the callback
 * receives a NOT_INITIALIZED error from notInitialized. getNotificationOptions has no callback, so
 * in that case it returns null. registerPush is registerPushWithOptions with null notification
 * options.
 */
package com.pridalio.android.gamebase.pushhelper

import android.app.Activity
import android.content.Context
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import com.pridalio.android.gamebase.toastpush.GamebaseToastPush

/**
 * Hands the push calls of Gamebase to the push module; without one (not initialized) each
 * answers error 1.
 */
object PushHelper {
    private const val DOMAIN = "com.pridalio.android.gamebase.pushhelper.PushHelper"

    /**
     * Builds a new exception on each call, using this object's domain and appending the fixed
     * message.
     */
    private fun notInitialized(): GamebaseException = GamebaseError.newErrorWithAppendMessage(
        DOMAIN, GamebaseError.NOT_INITIALIZED, "Gamebase is not initialized. Please initialize Gamebase first."
    )

    @JvmStatic
    fun registerPush(toastPush: GamebaseToastPush?, activity: Activity, configuration: PushConfiguration, callback: GamebaseCallback) {
        // Takes the same path as the options variant, so a missing module gives the same error.
        registerPushWithOptions(toastPush, activity, configuration, null, callback)
    }

    @JvmStatic
    fun registerPushWithOptions(
        toastPush: GamebaseToastPush?,
        activity: Activity,
        configuration: PushConfiguration,
        notificationOptions: GamebaseNotificationOptions?,
        callback: GamebaseCallback
    ) {
        toastPush?.registerPush(activity, configuration, notificationOptions, callback)
            ?: callback.onCallback(notInitialized())
    }

    @JvmStatic
    fun queryPush(toastPush: GamebaseToastPush?, activity: Activity, callback: GamebaseDataCallback<PushConfiguration>) {
        // With no module, the callback gets null data and the not-initialized error.
        toastPush?.queryPush(activity, callback) ?: callback.onCallback(null, notInitialized())
    }

    @JvmStatic
    fun queryTokenInfo(toastPush: GamebaseToastPush?, activity: Activity, callback: GamebaseDataCallback<GamebasePushTokenInfo>) {
        toastPush?.queryTokenInfo(activity, callback) ?: callback.onCallback(null, notInitialized())
    }

    /**
     * Cannot report an error, so a caller sees null both for a missing module and for a null
     * answer from the module.
     */
    @JvmStatic
    fun getNotificationOptions(toastPush: GamebaseToastPush?, context: Context): GamebaseNotificationOptions? =
        toastPush?.getNotificationOptions(context)

    @JvmStatic
    fun queryNotificationAllowed(toastPush: GamebaseToastPush?, context: Context, callback: GamebaseDataCallback<Boolean>) {
        toastPush?.queryNotificationAllowed(context, callback) ?: callback.onCallback(null, notInitialized())
    }
}

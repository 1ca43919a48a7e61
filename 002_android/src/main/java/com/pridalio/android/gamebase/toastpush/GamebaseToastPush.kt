/*
 * Wraps an optional push adapter, loaded by class name, and forwards registration and queries to
 * it. When no adapter was loaded, each request reports NOT_INITIALIZED through its callback.
 * initialize must run first, since it is the only place pushable is set. Registration routes the
 * adapter's result through a RegisterPushResultHandler, and public companion functions expose the
 * adapter, the notification check and the final callback step.
 */
package com.pridalio.android.gamebase.toastpush

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.push.GamebaseToastPushable
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.module.GamebaseModule

/**
 * The push module: drives the push adapter of the build and finishes a registration with the
 * notification permission check.
 */
class GamebaseToastPush(
    private val activity: Activity,
    private val pushType: String,
    private val initSettings: GamebaseToastPushInitSettings
) : GamebaseModule() {
    /**
     * Set only by initialize; it stays null when the adapter class is absent or cannot be built.
     */
    private var pushable: GamebaseToastPushable? = null

    /**
     * Creates the adapter by name, so push stays optional in a build; without it every request
     * answers "'pushable' is null".
     */
    fun initialize(): GamebaseException? {
        // The adapter must declare a constructor taking one String, which receives pushType. Any
        // reflective failure, including one thrown inside that constructor, is logged as the class
        // not being found and leaves pushable null.
        pushable = try {
            Class.forName(PUSH_ADAPTER).getDeclaredConstructor(String::class.java)
                .newInstance(pushType) as GamebaseToastPushable
        } catch (e: ReflectiveOperationException) {
            Logger.w(TAG, "$PUSH_ADAPTER is not found.")
            null
        }
        // With no adapter this returns null, so a missing adapter is not reported as an initialize
        // error.
        return pushable?.initialize(activity, initSettings)
    }

    fun registerPush(
        activity: Activity,
        configuration: PushConfiguration,
        options: GamebaseNotificationOptions?,
        callback: GamebaseCallback
    ) {
        // Copying the property into a local gives a non-null value for the rest of the call, even
        // if initialize replaces pushable meanwhile.
        val pushable = pushable ?: return callback.onCallback(noPushable())
        // When the caller gives no options, the handler receives the adapter's current
        // notification options instead.
        val resultHandler = RegisterPushResultHandler(
            configuration, this, activity, callback, options ?: pushable.getNotificationOptions(activity)
        )
        pushable.registerToken(activity, configuration, options, resultHandler)
    }

    fun queryPush(activity: Activity, callback: GamebaseDataCallback<PushConfiguration>) {
        val pushable = pushable ?: return callback.onCallback(null, noPushable())
        pushable.queryPush(activity) { configuration, exception -> callback.onCallback(configuration, exception) }
    }

    fun queryTokenInfo(activity: Activity, callback: GamebaseDataCallback<GamebasePushTokenInfo>) {
        val pushable = pushable ?: return callback.onCallback(null, noPushable())
        pushable.queryTokenInfo(activity) { tokenInfo, exception -> callback.onCallback(tokenInfo, exception) }
    }

    fun getNotificationOptions(context: Context): GamebaseNotificationOptions? =
        pushable?.getNotificationOptions(context)

    fun queryNotificationAllowed(context: Context, callback: GamebaseDataCallback<Boolean>) {
        // Answers at once on the caller's thread with the system's notification setting and never
        // an error; it does not need the adapter.
        callback.onCallback(hasNotificationPermission(this, context), null)
    }

    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        // no-op: push takes its settings at initialize
    }

    private fun noPushable(): GamebaseException =
        GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.NOT_INITIALIZED, "'pushable' is null.")

    companion object {
        private const val TAG = "GamebaseToastPush"
        private const val DOMAIN = "com.pridalio.android.gamebase.toastpush.GamebaseToastPush"
        private const val PUSH_ADAPTER = "com.pridalio.android.gamebase.push.toastpush.PushAdapter"

        fun getPushable(toastPush: GamebaseToastPush): GamebaseToastPushable? = toastPush.pushable

        // NotificationManager.areNotificationsEnabled is false when the user has turned off
        // notifications for the app.
        fun hasNotificationPermission(toastPush: GamebaseToastPush, context: Context): Boolean =
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()

        fun finishRegistration(
            callback: GamebaseCallback,
            activity: Activity,
            toastPush: GamebaseToastPush,
            configuration: PushConfiguration,
            options: GamebaseNotificationOptions,
            exception: GamebaseException?
        ) {
            // Logs the request and its outcome at debug level, then hands the exception to the
            // callback unchanged.
            Logger.d(TAG, "registerPush($configuration, $options) : $exception")
            callback.onCallback(exception)
        }
    }
}

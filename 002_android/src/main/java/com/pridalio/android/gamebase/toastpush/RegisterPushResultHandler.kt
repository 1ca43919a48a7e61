/*
 * Acts as the callback for an earlier push registration step and decides whether notification
 * permission must be checked or requested before registration is finished. Every branch calls
 * GamebaseToastPush.finishRegistration once, either directly or through PermissionRequestCallback
 * once the user answers.
 */
package com.pridalio.android.gamebase.toastpush

import android.app.Activity
import android.os.Build
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.util.GamebaseExceptionUtil
import com.pridalio.android.gamebase.base.util.PermissionHelper
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions

internal class RegisterPushResultHandler(
    private val pushConfiguration: PushConfiguration,
    private val toastPush: GamebaseToastPush,
    private val activity: Activity,
    private val callback: GamebaseCallback,
    private val notificationOptions: GamebaseNotificationOptions
) : (GamebaseException?) -> Unit {

    private fun handlePermissionResult(exception: GamebaseException?) {
        // The permission logic runs only when push is enabled and the earlier step succeeded;
        // otherwise the exception is passed straight to finishRegistration at the end.
        if (pushConfiguration.pushEnabled && GamebaseExceptionUtil.isSuccess(exception)) {
            // The notification channel is created before the permission check; when getPushable
            // returns null this step is skipped.
            GamebaseToastPush.getPushable(toastPush)?.createNotificationChannel(activity.applicationContext)
            val context = activity.applicationContext
            if (GamebaseToastPush.hasNotificationPermission(toastPush, context)) {
                GamebaseToastPush.finishRegistration(callback, activity, toastPush, pushConfiguration, notificationOptions, exception)
                return
            } else if (pushConfiguration.requestNotificationPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionHelper.requestPermissions(activity, listOf("android.permission.POST_NOTIFICATIONS"), PermissionRequestCallback(toastPush, activity, callback, pushConfiguration, notificationOptions))
                return
            } else {
                // Without permission and with no request allowed, registration ends with a
                // USER_PERMISSION error.
                val errorMessage = "areNotificationsEnabled : false"
                GamebaseToastPush.finishRegistration(callback, activity, toastPush, pushConfiguration, notificationOptions, GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.toastpush.GamebaseToastPush", GamebaseError.USER_PERMISSION, errorMessage))
                return
            }
        }
        GamebaseToastPush.finishRegistration(callback, activity, toastPush, pushConfiguration, notificationOptions, exception)
    }

    /**
     * Called with the earlier step's result, which is handled entirely by handlePermissionResult.
     */
    override fun invoke(exception: GamebaseException?) {
        handlePermissionResult(exception)
    }

}

/*
 * Receives the outcome of the POST_NOTIFICATIONS request started by RegisterPushResultHandler and
 * ends push registration through GamebaseToastPush.finishRegistration. Each path passes the same
 * callback, activity, configuration and options; only the error argument differs.
 */
package com.pridalio.android.gamebase.toastpush

import android.app.Activity
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.util.PermissionHelper
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions

internal class PermissionRequestCallback(
    private val toastPush: GamebaseToastPush,
    private val activity: Activity,
    private val callback: GamebaseCallback,
    private val configuration: PushConfiguration,
    private val options: GamebaseNotificationOptions
) : PermissionHelper.Callback {

    /**
     * The permission is checked again instead of trusting the grant signal; if it is still
     * missing, registration ends with a USER_PERMISSION error.
     */
    override fun onPermissionGranted() {
        val context = activity.applicationContext
        if (GamebaseToastPush.hasNotificationPermission(toastPush, context)) {
            GamebaseToastPush.finishRegistration(callback, activity, toastPush, configuration, options, null)
        } else {
            val errorMessage = "Request 'android.permission.POST_NOTIFICATIONS' DENIED!"
            GamebaseToastPush.finishRegistration(callback, activity, toastPush, configuration, options, GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.toastpush.GamebaseToastPush", GamebaseError.USER_PERMISSION, errorMessage))
        }
    }

    override fun onPermissionResult(permissionException: GamebaseException?) {
        // The permission exception is forwarded unchanged as the registration result.
        GamebaseToastPush.finishRegistration(callback, activity, toastPush, configuration, options, permissionException)
    }
}

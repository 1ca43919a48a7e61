/*
 * Wires CynoVio push callbacks into Gamebase events and reapplies saved notification options,
 * using a ContentProvider's onCreate as a hook that runs when the system creates the provider.
 * onCreate registers three listeners: received message, notification click and action click. Each
 * listener converts the library object with PushConverter and forwards it as a typed
 * GamebaseEventMessage. onCreate then restores the notification options that
 * PushAdapter.registerToken stored under the same preferences key. The provider serves no data:
 * query, getType and insert return null, and delete and update return 0.
 */
package com.pridalio.android.gamebase.push

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

import androidx.annotation.Keep

import com.cynovio.android.push.CynoVioPush
import com.cynovio.android.push.notification.CynoVioNotification
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.push.toastpush.a.PushConverter

import java.util.HashMap

/** Push initialize provider */
@Keep
internal class GamebasePushInitProvider : ContentProvider() {
    /**
     * Returns quietly when the provider has no context or nothing has been stored yet. Otherwise
     * it parses the stored JSON and converts it into the library's notification options format.
     */
    private fun setNotificationOptions() {
        val context = this.context ?: return
        val optionsJsonString = PreferencesUtil.getEncryptedString("gamebase.push.notification.options", null)
        if (optionsJsonString.isNullOrEmpty()) {
            return
        }

        val gamebaseNotificationOptions = GamebaseNotificationOptions.from(optionsJsonString)
        val notificationOptions = PushConverter.toCynoVioOptions(gamebaseNotificationOptions, context)
        CynoVioNotification.setDefaultOptions(context, notificationOptions)
    }

    override fun onCreate(): Boolean {
        // If the converter returns null, toJsonString is skipped and the event carries a null
        // payload instead of being dropped.
        CynoVioPush.setOnReceiveMessageListener { message, isForeground ->
            val data = GamebaseEventMessage("pushReceivedMessage",
                PushConverter.toGamebaseMessage(
                    message,
                    HashMap<String, Any>() + ("isForeground" to isForeground)
                )?.toJsonString())
            GamebaseEventHandlerManager.notifyEvent(data)
        }

        CynoVioNotification.setOnClickListener { message ->
            val data = GamebaseEventMessage("pushClickMessage", PushConverter.toGamebaseMessage(message)?.toJsonString())
            GamebaseEventHandlerManager.notifyEvent(data)
        }

        CynoVioNotification.setOnActionListener { action ->
            val data = GamebaseEventMessage("pushClickAction", PushConverter.toGamebaseAction(action)?.toJsonString())
            GamebaseEventHandlerManager.notifyEvent(data)
        }

        // Runs after the listeners are set, so a missing context or missing saved options leaves
        // event forwarding in place.
        setNotificationOptions()

        return false
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }
}

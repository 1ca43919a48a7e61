/*
 * Converts push data both ways between the cloud push SDK and Gamebase's own types. Notification
 * options are sent out through a builder that starts from the SDK's defaults, and they come back
 * with the small icon turned from a resource id into its entry name. Token info, messages and
 * actions convert only toward Gamebase. toGamebaseAction reuses toGamebaseMessage, and in the
 * extras map a key given in the added fields overrides the same key from the message.
 */
package com.pridalio.android.gamebase.push.toastpush.a

import android.content.Context
import com.cynovio.android.push.TokenInfo
import com.cynovio.android.push.listener.PushAction
import com.cynovio.android.push.message.CynoVioPushMessage
import com.cynovio.android.push.notification.CynoVioNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushAction
import com.pridalio.android.gamebase.base.push.data.GamebasePushMessage
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo

/**
 * Converts between the cloud push types and the Gamebase push types.
 */
object PushConverter {
    /** Null gives the cloud SDK's default options; an unknown icon name gives no icon. */
    @JvmStatic
    fun toCynoVioOptions(options: GamebaseNotificationOptions?, context: Context): CynoVioNotificationOptions {
        // Starting from the defaults means anything the Gamebase options do not set keeps the
        // SDK's default value.
        val builder = CynoVioNotificationOptions.newDefaultOptions().buildUpon()
        options ?: return builder.build()
        val icon = options.smallIconName
            ?.let { context.resources.getIdentifier(it, "drawable", context.packageName) } ?: 0
        return builder.setForegroundEnabled(options.foregroundEnabled)
            .setBadgeEnabled(options.badgeEnabled)
            .setPriority(options.priority)
            .setSmallIcon(icon)
            .build()
    }

    @JvmStatic
    fun toGamebaseOptions(options: CynoVioNotificationOptions, context: Context): GamebaseNotificationOptions =
        GamebaseNotificationOptions(
            options.isForegroundEnabled, options.isBadgeEnabled, options.priority,
            options.smallIcon.takeIf { it != 0 }?.let { context.resources.getResourceEntryName(it) }
        )

    @JvmStatic
    fun toGamebaseTokenInfo(tokenInfo: TokenInfo): GamebasePushTokenInfo? = with(tokenInfo.agreement) {
        // The three consent flags are read from the token's agreement object, which with puts in
        // scope.
        GamebasePushTokenInfo(
            tokenInfo.token, tokenInfo.userId, tokenInfo.language,
            allowNotifications(), allowAdvertisements(), allowNightAdvertisements()
        )
    }

    /** A received message; the given fields (e.g. isForeground) join its extras. */
    @JvmStatic
    fun toGamebaseMessage(message: CynoVioPushMessage, fields: Map<String, Any>): GamebasePushMessage? =
        GamebasePushMessage(message.messageId, message.title?.toString(), message.body?.toString(), message.extras + fields)

    /**
     * Same as the two-argument form with no added fields.
     */
    @JvmStatic
    fun toGamebaseMessage(message: CynoVioPushMessage): GamebasePushMessage? = toGamebaseMessage(message, emptyMap())

    /**
     * The action type is sent by its enum name, and the user's text passes through unchanged.
     */
    @JvmStatic
    fun toGamebaseAction(action: PushAction): GamebasePushAction? =
        toGamebaseMessage(action.message)?.let { GamebasePushAction(action.actionType.name, it, action.userText) }
}

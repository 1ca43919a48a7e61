package com.pridalio.android.gamebase.base.push.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * A push message as the game's event handlers get it; extras hold its custom data.
 */
class GamebasePushMessage(
    val id: String?,
    val title: String?,
    val body: String?,
    val extras: Map<String, Any?>
) : ValueObject()

/**
 * A tap on a button of a push notification (OPEN_APP, OPEN_URL, REPLY, DISMISS).
 */
class GamebasePushAction(
    val actionType: String,
    val message: GamebasePushMessage,
    val userText: String?
) : ValueObject()

package com.pridalio.android.gamebase.analytics.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The player's game data that the game server keeps for analytics.
 */
class GameUserData @JvmOverloads constructor(
    val userLevel: Int,
    val channelId: String? = null,
    val characterId: String? = null,
    val classId: String? = null
) : ValueObject() {
    fun toMap(): Map<String, Any?> = mapOf(
        "userLevel" to userLevel,
        "channelId" to channelId,
        "characterId" to characterId,
        "classId" to classId
    )
}

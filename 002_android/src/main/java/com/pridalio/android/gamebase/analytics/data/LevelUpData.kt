package com.pridalio.android.gamebase.analytics.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * A level-up of the player, at the time it happened (epoch ms).
 */
class LevelUpData(val userLevel: Int, val levelUpTime: Long) : ValueObject()

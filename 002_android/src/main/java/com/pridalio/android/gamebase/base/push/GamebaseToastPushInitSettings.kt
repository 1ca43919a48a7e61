package com.pridalio.android.gamebase.base.push

/**
 * What push needs from launching and the configuration.
 */
data class GamebaseToastPushInitSettings(val appKey: String, val pushType: String, val zoneType: String)

package com.pridalio.android.gamebase.imagenotice

/**
 * A notice the user chose to hide: since when, and for how long ("NEVER_SHOW", "HIDE_TODAY",
 * "HIDE_24_HOURS").
 */
class HideIdInfo(
    val id: Long,
    val hideTimeMs: Long = System.currentTimeMillis(),
    val hideType: String = "HIDE_24_HOURS",
)

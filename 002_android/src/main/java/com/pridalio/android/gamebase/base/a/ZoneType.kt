package com.pridalio.android.gamebase.base.a

/**
 * Tells the zone types of the configuration apart.
 */
object ZoneType {
    @JvmStatic
    fun isAlpha(zoneType: String?): Boolean = "alpha".equals(zoneType, true)

    @JvmStatic
    fun isBeta(zoneType: String?): Boolean = "beta".equals(zoneType, true)
}

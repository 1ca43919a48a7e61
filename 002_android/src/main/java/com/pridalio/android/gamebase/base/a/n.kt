package com.pridalio.android.gamebase.base.a

/**
 * Tells the zone types of the configuration apart: a = alpha, b = beta.
 */
object n {
    @JvmStatic
    fun a(zoneType: String?): Boolean = "alpha".equals(zoneType, true)

    @JvmStatic
    fun b(zoneType: String?): Boolean = "beta".equals(zoneType, true)
}

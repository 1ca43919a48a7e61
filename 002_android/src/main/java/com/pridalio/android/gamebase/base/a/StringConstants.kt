package com.pridalio.android.gamebase.base.a

import java.lang.reflect.Modifier

/**
 * Reads the String constants that a class declares (e.g. the store codes of the build).
 */
object StringConstants {
    @JvmStatic
    fun of(className: String, publicOnly: Boolean): List<String> =
        Class.forName(className).declaredFields
            .filter { Modifier.isStatic(it.modifiers) && it.type == String::class.java }
            .filter { !publicOnly || Modifier.isPublic(it.modifiers) }
            .mapNotNull { it.isAccessible = true; it.get(null) as String? }
}

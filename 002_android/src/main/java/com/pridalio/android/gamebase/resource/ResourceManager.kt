package com.pridalio.android.gamebase.resource

import android.content.Context
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.language.GamebaseStringSourceType

/**
 * Reads the SDK's bundled texts.
 */
class ResourceManager private constructor() {

    fun interface StringSource {
        /** @return the text, or null when it cannot be read (logged when showErrorLog is set). */
        fun loadString(context: Context, name: String, showErrorLog: Boolean): String?
    }

    companion object {
        private val assetSource = StringSource { context, name, showErrorLog ->
            try {
                context.assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }
            } catch (e: Exception) {
                if (showErrorLog) Logger.w("ResourceManager", "Cannot read '$name': $e")
                null
            }
        }

        fun getStringSource(type: GamebaseStringSourceType): StringSource = when (type) {
            GamebaseStringSourceType.FILE -> assetSource
        }
    }
}

package com.pridalio.android.gamebase.base.push

import android.content.Context
import com.pridalio.android.gamebase.base.GamebaseException

/**
 * A push type module of the build (`push.<type>.Push<Type>`), found by reflection.
 */
interface Pushable {
    val adapterVersion: String

    fun validate(context: Context): GamebaseException?
}

package com.pridalio.android.gamebase.event.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * An event for the game's event handlers: its category and the event's data as JSON text.
 */
data class GamebaseEventMessage(val category: String, val data: String?) : ValueObject() {
    override fun toString(): String = toJsonString()
}

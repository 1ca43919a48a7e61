package com.pridalio.android.gamebase.event

import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import java.util.concurrent.CopyOnWriteArraySet

/** The game's handler of SDK events (purchase updates, push messages). */
fun interface GamebaseEventHandler {
    fun onEventHandler(message: GamebaseEventMessage)
}

/**
 * Hands each SDK event to every handler the game has added.
 */
object GamebaseEventHandlerManager {
    private val handlers = CopyOnWriteArraySet<GamebaseEventHandler>()

    @JvmStatic
    fun addEventHandler(handler: GamebaseEventHandler) {
        handlers.add(handler)
    }

    @JvmStatic
    fun removeEventHandler(handler: GamebaseEventHandler) {
        handlers.remove(handler)
    }

    @JvmStatic
    fun notifyEvent(message: GamebaseEventMessage) {
        handlers.forEach { it.onEventHandler(message) }
    }
}

package com.pridalio.android.gamebase.ticket

/**
 * A short-term ticket lives between 1 and 60 minutes.
 */
object TicketExpiration {
    fun adjust(minutes: Int): Int = minutes.coerceIn(1, 60)
}

package com.pridalio.android.gamebase.auth.ticket.data

/**
 * A request for a short-term ticket that identifies the user to the customer-service page.
 */
data class ShortTermsTicketRequestInfo(
    val userId: String,
    val purpose: String,
    val expiresIn: Int,
)

package com.pridalio.android.gamebase.protocol

import com.pridalio.android.gamebase.base.GamebaseError

/**
 * Messages of the contact link with the error code each stands for.
 */
enum class I18N(val errorCode: Int, private val message: String) {
    SERVICE_UNSTABLED(GamebaseError.UI_CONTACT_FAIL_ISSUE_SHORT_TERM_TICKET, "The service is unstable. Please try again later.");

    fun toMessage() = message
}

package com.pridalio.android.gamebase.base.push.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The push token as the push server holds it, with the user's agreements.
 */
class GamebasePushTokenInfo(
    val token: String,
    val userId: String?,
    val languageCode: String?,
    val pushEnabled: Boolean,
    val adAgreement: Boolean,
    val adAgreementNight: Boolean
) : ValueObject()

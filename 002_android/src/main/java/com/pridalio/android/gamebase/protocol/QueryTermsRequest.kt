package com.pridalio.android.gamebase.protocol

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.message.GamebaseRequest

/**
 * Asks for the terms that apply to the app, with the user's answers when a user id is given.
 */
class QueryTermsRequest(userId: String?) : GamebaseRequest(
    "tos",
    "queryTerms",
    GamebaseSystemInfo.getInstance().serverApiVersion, GamebaseSystemInfo.getInstance().appId,
    Gamebase.getAccessToken(), 5
) {
    init {
        putParameter("userId", userId)
    }
}

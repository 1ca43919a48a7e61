/*
 * Models the terms query reply as plain values: the terms' sequence, version and country type,
 * plus a list of items.
 */
package com.pridalio.android.gamebase.terms.data

import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.ValueObject

/**
 * The terms that apply to the app, each item with the user's current answer.
 */
class GamebaseQueryTermsResult(
    val termsSeq: Int,
    val termsVersion: String,
    val termsCountryType: String,
    val contents: List<Content>,
) : ValueObject() {

    class Content(
        val termsContentSeq: Int,
        val name: String,
        val required: Boolean,
        val agreePush: String?,
        val agreed: Boolean,
        val detailPageUrl: String?,
    )

    companion object {
        /**
         * Parses the text with JsonUtil; when that yields null, the !! makes from throw instead of
         * returning null.
         */
        @JvmStatic
        fun from(json: String): GamebaseQueryTermsResult = JsonUtil.fromJson(json, GamebaseQueryTermsResult::class.java)!!
    }
}

package com.pridalio.android.gamebase.terms.data

/**
 * The user's answer to one item of the terms.
 */
class GamebaseTermsContent(val termsContentSeq: Int, val agreed: Boolean)

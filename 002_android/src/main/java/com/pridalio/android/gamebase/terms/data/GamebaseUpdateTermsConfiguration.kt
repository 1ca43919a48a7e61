package com.pridalio.android.gamebase.terms.data

/**
 * The answers to send for one version of the terms.
 */
class GamebaseUpdateTermsConfiguration(
    val termsSeq: Int,
    val termsVersion: String,
    val contents: List<GamebaseTermsContent>,
)

package com.pridalio.android.gamebase.codec

import android.util.Base64

/**
 * The terms page hands its answers as Base64 (either alphabet) of their JSON text.
 */
object TermsDecoder {
    fun decode(text: String): String =
        String(Base64.decode(text.replace('+', '-').replace('/', '_'), Base64.URL_SAFE), Charsets.UTF_8)
}

/*
 * Decodes URL-encoded text as UTF-8, turning '+' into a space.
 */
package com.pridalio.android.gamebase.util

import java.net.URLDecoder

object UrlUtil {
    fun decode(text: String): String = URLDecoder.decode(text, "UTF-8")
}

package com.cynovio.android.push.message;

import android.text.Html;

/**
 * Turns the HTML of a message's title or body into styled text.
 */
final class HtmlCompat {
    private HtmlCompat() {
    }

    static CharSequence fromHtmlString(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}

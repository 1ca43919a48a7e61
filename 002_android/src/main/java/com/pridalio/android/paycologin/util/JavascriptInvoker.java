/*
 * Runs a JavaScript function in a WebView page by loading a javascript: URL.
 */
package com.pridalio.android.paycologin.util;

import android.webkit.WebView;

import org.json.JSONObject;

public class JavascriptInvoker {

    /** Calls the page's function with the arguments as string literals. */
    public static void invoke(WebView webView, String function, String... args) {
        StringBuilder script = new StringBuilder("javascript:").append(function).append('(');
        for (int i = 0; i < args.length; i++) {
            // quote() yields a double-quoted, escaped literal, so function f with args "12" and
            // "x" gives javascript:f("12", "x");.
            script.append(i > 0 ? ", " : "").append(JSONObject.quote(args[i]));
        }
        webView.loadUrl(script.append(");").toString());
    }
}

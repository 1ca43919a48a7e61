package com.pridalio.android.gamebase.base.scheme;

import android.app.Activity;
import android.os.Parcelable;
import android.webkit.WebView;

/**
 * Handles a URL that a web view is about to open. Parcelable, so that handlers travel inside the
 * Intent that starts a web view screen.
 */
public interface CustomSchemeHandler extends Parcelable {
    /**
     * @return true when the URL was handled here and the web view must not load it
     */
    boolean shouldHandleCustomScheme(Activity activity, WebView view, String url);
}

/*
 * Turns the extras of a web view screen's Intent into typed settings, each getter reading one key
 * named by a WebViewIntentBuilder constant. A getter that takes a default returns that default
 * when the key is absent. The others fall back to fixed values: null for the strings and the
 * handler, true for navigation bar visibility, false for the three other flags, and "DEFAULT" for
 * the view type. The constructor sets the class loader before any getter can run, because the
 * scheme handler is read back as a Parcelable.
 */
package com.pridalio.android.gamebase.base.browser;

import android.content.Intent;

import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler;
import com.pridalio.android.gamebase.base.webview.WebViewIntentBuilder;

/**
 * Reads the web view settings that a {@link WebViewIntentBuilder} put into the Intent.
 */
public class WebBrowserParams {
    private final Intent intent;

    public WebBrowserParams(Intent intent) {
        this.intent = intent;
        // Setting the extras' class loader first means the CustomSchemeHandler is unparceled with
        // this library's class loader, so its class can be found when getParcelableExtra rebuilds
        // it.
        intent.setExtrasClassLoader(WebBrowserParams.class.getClassLoader());
    }

    public String getUrl() {
        return intent.getStringExtra(WebViewIntentBuilder.URL);
    }

    public int getLayoutResId(int defaultResId) {
        return intent.getIntExtra(WebViewIntentBuilder.LAYOUT_RES_ID, defaultResId);
    }

    public CustomSchemeHandler getCustomSchemeHandler() {
        // Gives null when no handler was put into the Intent.
        return intent.getParcelableExtra(WebViewIntentBuilder.SCHEME_HANDLER);
    }

    public String getTitle() {
        return intent.getStringExtra(WebViewIntentBuilder.TITLE);
    }

    public int getScreenOrientation(int defaultOrientation) {
        return intent.getIntExtra(WebViewIntentBuilder.SCREEN_ORIENTATION, defaultOrientation);
    }

    public int getNavigationBarColor(int defaultColor) {
        return intent.getIntExtra(WebViewIntentBuilder.NAVIGATION_BAR_COLOR, defaultColor);
    }

    public boolean isNavigationBarVisible() {
        // An absent key means visible, unlike the three other boolean flags, which default to
        // false.
        return intent.getBooleanExtra(WebViewIntentBuilder.NAVIGATION_BAR_VISIBLE, true);
    }

    public int getNavigationBarHeight(int defaultHeight) {
        return intent.getIntExtra(WebViewIntentBuilder.NAVIGATION_BAR_HEIGHT, defaultHeight);
    }

    public boolean isBackButtonVisible(boolean defaultVisible) {
        return intent.getBooleanExtra(WebViewIntentBuilder.BACK_BUTTON_VISIBLE, defaultVisible);
    }

    public int getBackButtonImageResource(int defaultResId) {
        return intent.getIntExtra(WebViewIntentBuilder.BACK_BUTTON_IMAGE, defaultResId);
    }

    public int getCloseButtonImageResource(int defaultResId) {
        return intent.getIntExtra(WebViewIntentBuilder.CLOSE_BUTTON_IMAGE, defaultResId);
    }

    public boolean isRenderOutsideSafeArea() {
        return intent.getBooleanExtra(WebViewIntentBuilder.RENDER_OUTSIDE_SAFE_AREA, false);
    }

    public boolean isFixedFontSize() {
        return intent.getBooleanExtra(WebViewIntentBuilder.FIXED_FONT_SIZE, false);
    }

    public boolean isDebugEnabled() {
        return intent.getBooleanExtra(WebViewIntentBuilder.DEBUG_MODE, false);
    }

    public String getViewType() {
        String type = intent.getStringExtra(WebViewIntentBuilder.VIEW_TYPE);
        // A missing view type reads as "DEFAULT", so this getter never returns null, unlike
        // getUrl, getTitle or getHtmlContent.
        return type != null ? type : "DEFAULT";
    }

    public String getHtmlContent() {
        return intent.getStringExtra(WebViewIntentBuilder.HTML_CONTENT);
    }
}

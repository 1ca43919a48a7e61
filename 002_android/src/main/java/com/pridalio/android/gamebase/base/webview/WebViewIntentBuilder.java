/*
 * Each setter stores one value under one of the key constants with putExtra. Each getter reads it
 * back with the matching typed getXxxExtra and falls back to a default when the key is absent.
 * Because the values live in the Intent's extras, they travel with the Intent. Some getters take
 * their default from the caller; others fix it in this class.
 */
package com.pridalio.android.gamebase.base.webview;

import android.content.Context;
import android.content.Intent;

import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler;
import com.pridalio.android.gamebase.base.web.WebProtocolHandler;

/**
 * The Intent that starts a {@link WebViewActivity}, holding every setting of the web view as an
 * extra ({@link com.pridalio.android.gamebase.base.browser.WebBrowserParams} reads them back). A
 * popup web view reads the same settings from it directly.
 */
public class WebViewIntentBuilder extends Intent {
    /**
     * Extra keys. A setter and its getter must use the same key and the same value type, because a
     * typed getter treats a value of another type as missing and returns its default.
     */
    public static final String URL = "url";
    public static final String LAYOUT_RES_ID = "layoutResId";
    public static final String SCHEME_HANDLER = "customSchemeHandler";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String PAGE_TYPE_CODE = "pageTypeCode";
    public static final String SCREEN_ORIENTATION = "screenOrientation";
    public static final String NAVIGATION_BAR_COLOR = "navigationBarColor";
    public static final String NAVIGATION_BAR_VISIBLE = "navigationBarVisible";
    public static final String NAVIGATION_BAR_HEIGHT = "navigationBarHeight";
    public static final String BACK_BUTTON_VISIBLE = "backButtonVisible";
    public static final String BACK_BUTTON_IMAGE = "backButtonImageResource";
    public static final String CLOSE_BUTTON_IMAGE = "closeButtonImageResource";
    public static final String RENDER_OUTSIDE_SAFE_AREA = "renderOutsideSafeArea";
    public static final String FIXED_FONT_SIZE = "fixedFontSize";
    public static final String DEBUG_MODE = "debugMode";
    public static final String VIEW_TYPE = "viewType";
    public static final String HTML_CONTENT = "htmlContent";
    public static final String AUTO_CLOSE_BY_CUSTOM_SCHEME = "autoCloseByCustomScheme";
    public static final String POPUP_CALC_RULE = "popupCalcRule";
    public static final String POPUP_WIDTH_RATIO = "popupWidthRatio";
    public static final String POPUP_HEIGHT_RATIO = "popupHeightRatio";
    public static final String POPUP_WIDTH_DP = "popupWidthDp";
    public static final String POPUP_HEIGHT_DP = "popupHeightDp";

    /**
     * activityClass becomes the Intent's explicit target component.
     */
    public WebViewIntentBuilder(Context context, Class<?> activityClass) {
        super(context, activityClass);
    }

    /**
     * The handler travels as an extra and is read back by getProtocolHandler with
     * getParcelableExtra. After the Intent has been parcelled, a Parcelable handler comes back as
     * whatever its CREATOR rebuilds. The protocol handlers in this package write nothing, so they
     * come back as fresh instances.
     */
    public void setProtocolHandler(WebProtocolHandler handler) {
        putExtra(SCHEME_HANDLER, handler);
    }

    public void setUrl(String url) {
        putExtra(URL, url);
    }

    public void setTitle(String title) {
        putExtra(TITLE, title);
    }

    /**
     * Uses the same key as setTitle, so whichever of the two is called last sets the title.
     */
    public void setTitleText(String title) {
        putExtra(TITLE, title);
    }

    public void setMessage(String message) {
        putExtra(MESSAGE, message);
    }

    public void setPageTypeCode(String pageTypeCode) {
        putExtra(PAGE_TYPE_CODE, pageTypeCode);
    }

    public void setScreenOrientation(int orientation) {
        putExtra(SCREEN_ORIENTATION, orientation);
    }

    public void setNavigationBarColor(int color) {
        putExtra(NAVIGATION_BAR_COLOR, color);
    }

    public void setNavigationBarVisible(boolean visible) {
        putExtra(NAVIGATION_BAR_VISIBLE, visible);
    }

    public void setNavigationBarHeight(int heightDp) {
        putExtra(NAVIGATION_BAR_HEIGHT, heightDp);
    }

    public void setBackButtonVisible(boolean visible) {
        putExtra(BACK_BUTTON_VISIBLE, visible);
    }

    public void setBackButtonImageResource(int resId) {
        putExtra(BACK_BUTTON_IMAGE, resId);
    }

    public void setCloseButtonImageResource(int resId) {
        putExtra(CLOSE_BUTTON_IMAGE, resId);
    }

    public void setRenderOutsideSafeArea(boolean render) {
        putExtra(RENDER_OUTSIDE_SAFE_AREA, render);
    }

    public void setFixedFontSize(boolean fixed) {
        putExtra(FIXED_FONT_SIZE, fixed);
    }

    public void setDebugMode(boolean debug) {
        putExtra(DEBUG_MODE, debug);
    }

    public void setAutoCloseByCustomScheme(boolean autoClose) {
        putExtra(AUTO_CLOSE_BY_CUSTOM_SCHEME, autoClose);
    }

    public void setPopupCalcRule(int rule) {
        putExtra(POPUP_CALC_RULE, rule);
    }

    /**
     * Stored as a float and read with getFloatExtra, so the stored type must stay float.
     */
    public void setPopupWidthRatio(float ratio) {
        putExtra(POPUP_WIDTH_RATIO, ratio);
    }

    public void setPopupHeightRatio(float ratio) {
        putExtra(POPUP_HEIGHT_RATIO, ratio);
    }

    public void setPopupWidthDp(int widthDp) {
        putExtra(POPUP_WIDTH_DP, widthDp);
    }

    public void setPopupHeightDp(int heightDp) {
        putExtra(POPUP_HEIGHT_DP, heightDp);
    }

    public String getUrl() {
        return getStringExtra(URL);
    }

    public CustomSchemeHandler getProtocolHandler() {
        return getParcelableExtra(SCHEME_HANDLER);
    }

    public String getTitle() {
        return getStringExtra(TITLE);
    }

    /**
     * True when the extra was never set; only an explicit setAutoCloseByCustomScheme(false) makes
     * it false.
     */
    public boolean isCloseOnSchemeEvent() {
        return getBooleanExtra(AUTO_CLOSE_BY_CUSTOM_SCHEME, true);
    }

    /**
     * The caller's default applies only when the key is absent; a stored color of 0 is returned as
     * 0.
     */
    public int getNavigationBarColor(int defaultColor) {
        return getIntExtra(NAVIGATION_BAR_COLOR, defaultColor);
    }

    public int getNavigationBarHeight(int defaultHeight) {
        return getIntExtra(NAVIGATION_BAR_HEIGHT, defaultHeight);
    }

    /**
     * Defaults to true; among the boolean getters here, only this one and isCloseOnSchemeEvent fix
     * a true default.
     */
    public boolean isNavigationBarVisible() {
        return getBooleanExtra(NAVIGATION_BAR_VISIBLE, true);
    }

    public boolean isBackButtonVisible(boolean defaultVisible) {
        return getBooleanExtra(BACK_BUTTON_VISIBLE, defaultVisible);
    }

    public int getBackButtonImageResource(int defaultResId) {
        return getIntExtra(BACK_BUTTON_IMAGE, defaultResId);
    }

    public int getCloseButtonImageResource(int defaultResId) {
        return getIntExtra(CLOSE_BUTTON_IMAGE, defaultResId);
    }

    public boolean isFixedFontSize() {
        return getBooleanExtra(FIXED_FONT_SIZE, false);
    }

    /**
     * Reads the key written by setDebugMode.
     */
    public boolean isWebContentsDebuggingEnabled() {
        return getBooleanExtra(DEBUG_MODE, false);
    }

    /**
     * Gives "DEFAULT" when VIEW_TYPE is absent, so the result is never null.
     */
    public String getLoadMode() {
        String mode = getStringExtra(VIEW_TYPE);
        return mode != null ? mode : "DEFAULT";
    }

    public String getHtmlData() {
        return getStringExtra(HTML_CONTENT);
    }

    public boolean isRenderOutsideSafeArea() {
        return getBooleanExtra(RENDER_OUTSIDE_SAFE_AREA, false);
    }

    /**
     * Reads POPUP_CALC_RULE, written by setPopupCalcRule, and gives 0 when it is unset.
     */
    public int getLayoutType() {
        return getIntExtra(POPUP_CALC_RULE, 0);
    }

    /**
     * Gives 0f when unset, as the height ratio and both fixed sizes give 0, so an unset size looks
     * the same as an explicit zero.
     */
    public float getWidthRatio() {
        return getFloatExtra(POPUP_WIDTH_RATIO, 0f);
    }

    public float getHeightRatio() {
        return getFloatExtra(POPUP_HEIGHT_RATIO, 0f);
    }

    /**
     * The width in dp stored by setPopupWidthDp.
     */
    public int getFixedWidth() {
        return getIntExtra(POPUP_WIDTH_DP, 0);
    }

    public int getFixedHeight() {
        return getIntExtra(POPUP_HEIGHT_DP, 0);
    }
}

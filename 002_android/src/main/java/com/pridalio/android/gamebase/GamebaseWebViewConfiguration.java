/*
 * Holds the settings of an SDK web view, filled in through the nested Builder and read back
 * through getters only. The Builder writes straight into the private fields of one instance it
 * creates up front, and build hands that instance out, so the configuration has no setters of its
 * own.
 */
package com.pridalio.android.gamebase;

/**
 * How an SDK web view looks: style 0 opens a full-screen screen, style 1 a popup over the
 * activity, sized by ratio of the screen (popup calc rule 0) or in dp (rule 1). -1 for the
 * navigation bar colour or height keeps the layout's own.
 */
public class GamebaseWebViewConfiguration {
    /**
     * Each field starts at the value a caller gets when the matching Builder setter is never
     * called; for example, a builder with no calls yields style 0, the full-screen screen, with
     * the navigation bar and back button shown.
     */
    private int style = 0;
    private String titleText;
    private int screenOrientation = 0;
    private int navigationBarColor = -1;
    private int navigationBarHeight = -1;
    private boolean navigationBarVisible = true;
    private boolean backButtonVisible = true;
    private int backButtonImageResource = 0;
    private int closeButtonImageResource = 0;
    private boolean fixedFontSize = false;
    private boolean autoCloseByCustomScheme = true;
    private boolean renderOutsideSafeArea = false;
    /**
     * Rule 0 sizes the popup by the two ratios below and rule 1 by the two dp values; the defaults
     * give nine tenths of the screen each way, or 320 by 480 dp.
     */
    private int popupCalcRule = 0;
    private float popupWidthRatio = 0.9f;
    private float popupHeightRatio = 0.9f;
    private int popupWidthDp = 320;
    private int popupHeightDp = 480;

    /**
     * Private, so the Builder is the only way to get an instance.
     */
    private GamebaseWebViewConfiguration() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getStyle() { return style; }
    public String getTitleText() { return titleText; }
    public int getScreenOrientation() { return screenOrientation; }
    public int getNavigationBarColor() { return navigationBarColor; }
    public int getNavigationBarHeight() { return navigationBarHeight; }
    public boolean isNavigationBarVisible() { return navigationBarVisible; }
    public boolean isBackButtonVisible() { return backButtonVisible; }
    public int getBackButtonImageResource() { return backButtonImageResource; }
    public int getCloseButtonImageResource() { return closeButtonImageResource; }
    public boolean isFixedFontSize() { return fixedFontSize; }
    public boolean isAutoCloseByCustomScheme() { return autoCloseByCustomScheme; }
    public boolean isRenderOutsideSafeArea() { return renderOutsideSafeArea; }
    public int getPopupCalcRule() { return popupCalcRule; }
    public float getPopupWidthRatio() { return popupWidthRatio; }
    public float getPopupHeightRatio() { return popupHeightRatio; }
    public int getPopupWidthDp() { return popupWidthDp; }
    public int getPopupHeightDp() { return popupHeightDp; }

    /**
     * Every setter returns the same Builder so calls can be chained, e.g.
     * newBuilder().setStyle(1).setPopupCalcRule(1).setPopupWidthDp(300).build() gives a popup 300
     * dp wide and 480 dp high.
     */
    public static class Builder {
        /**
         * The one instance this builder fills; it exists from the builder's creation, so a built
         * configuration shows the defaults for anything not set.
         */
        private final GamebaseWebViewConfiguration c = new GamebaseWebViewConfiguration();

        public Builder setStyle(int style) { c.style = style; return this; }
        public Builder setTitleText(String titleText) { c.titleText = titleText; return this; }
        public Builder setScreenOrientation(int orientation) { c.screenOrientation = orientation; return this; }
        public Builder setNavigationBarColor(int color) { c.navigationBarColor = color; return this; }
        public Builder setNavigationBarHeight(int heightDp) { c.navigationBarHeight = heightDp; return this; }
        public Builder setNavigationBarVisible(boolean visible) { c.navigationBarVisible = visible; return this; }
        public Builder setBackButtonVisible(boolean visible) { c.backButtonVisible = visible; return this; }
        public Builder setBackButtonImageResource(int resId) { c.backButtonImageResource = resId; return this; }
        public Builder setCloseButtonImageResource(int resId) { c.closeButtonImageResource = resId; return this; }
        public Builder enableFixedFontSize(boolean enable) { c.fixedFontSize = enable; return this; }
        public Builder enableAutoCloseByCustomScheme(boolean enable) { c.autoCloseByCustomScheme = enable; return this; }
        public Builder enableRenderOutsideSafeArea(boolean enable) { c.renderOutsideSafeArea = enable; return this; }
        public Builder setPopupCalcRule(int rule) { c.popupCalcRule = rule; return this; }
        public Builder setPopupWidthRatio(float ratio) { c.popupWidthRatio = ratio; return this; }
        public Builder setPopupHeightRatio(float ratio) { c.popupHeightRatio = ratio; return this; }
        public Builder setPopupWidthDp(int widthDp) { c.popupWidthDp = widthDp; return this; }
        public Builder setPopupHeightDp(int heightDp) { c.popupHeightDp = heightDp; return this; }

        /**
         * Returns the builder's own instance rather than a copy, so two build calls give the same
         * object and a setter called after build changes the configuration already handed out.
         */
        public GamebaseWebViewConfiguration build() {
            return c;
        }
    }
}

package com.pridalio.android.gamebase.imagenotice;

/**
 * How image notices show: the colour dimming the game behind them, how long a page may take to
 * start loading before the notices close with 6901, and whether a custom-scheme click closes them.
 */
public class ImageNoticeConfiguration {
    private int backgroundColor = 0x80000000;
    private long timeoutMs = 5000L;
    private boolean autoCloseByCustomScheme = true;

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public boolean isAutoCloseByCustomScheme() {
        return autoCloseByCustomScheme;
    }

    public static class Builder {
        private final ImageNoticeConfiguration configuration = new ImageNoticeConfiguration();

        public Builder setBackgroundColor(int color) {
            configuration.backgroundColor = color;
            return this;
        }

        public Builder setTimeout(long timeoutMs) {
            configuration.timeoutMs = timeoutMs;
            return this;
        }

        public Builder enableAutoCloseByCustomScheme(boolean enable) {
            configuration.autoCloseByCustomScheme = enable;
            return this;
        }

        public ImageNoticeConfiguration build() {
            return configuration;
        }
    }
}

/*
 * Holds the two flags of a terms view request, and both stay false unless a Builder sets them. The
 * Builder writes into one instance it creates up front, and build hands back that same instance,
 * so setter calls made after build still change the object already returned.
 */
package com.pridalio.android.gamebase.terms;

/**
 * How the terms view opens: forceShow opens it even when launching says the user has agreed.
 */
public class GamebaseTermsConfiguration {
    private boolean forceShow = false;
    private boolean fixedFontSize = false;

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean isForceShow() {
        return forceShow;
    }

    public boolean isFixedFontSize() {
        return fixedFontSize;
    }

    public static class Builder {
        private final GamebaseTermsConfiguration configuration = new GamebaseTermsConfiguration();

        public Builder setForceShow(boolean forceShow) {
            configuration.forceShow = forceShow;
            return this;
        }

        public Builder enableFixedFontSize(boolean enable) {
            configuration.fixedFontSize = enable;
            return this;
        }

        public GamebaseTermsConfiguration build() {
            return configuration;
        }
    }
}

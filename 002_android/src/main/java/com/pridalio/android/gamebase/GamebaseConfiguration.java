/*
 * Collects the settings a game passes when it starts the SDK. newBuilder takes the three values
 * that have no defaults, the Builder's setters override the other defaults, and build wraps the
 * builder in a configuration. Every getter reads through to that builder, so setter calls made on
 * the same builder after build show up in the built object. The three popup flags are the
 * exception: they are copied into a UIPopupConfiguration when the configuration is constructed.
 */
package com.pridalio.android.gamebase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What the game initializes the SDK with: its app id and version, store, zone, server address,
 * language and which popups the SDK may show.
 */
public final class GamebaseConfiguration {

    /** Which popups the SDK shows by itself. */
    public static final class UIPopupConfiguration {
        /**
         * The Builder defaults this flag to false and the other two to true, so a configuration
         * built with no popup calls carries false, true, true.
         */
        public final boolean enablePopup;
        public final boolean enableLaunchingStatusPopup;
        public final boolean enableBanPopup;

        /**
         * Package-private, so outside code cannot create one; here it is only made from a
         * builder's flags.
         */
        UIPopupConfiguration(boolean enablePopup, boolean enableLaunchingStatusPopup, boolean enableBanPopup) {
            this.enablePopup = enablePopup;
            this.enableLaunchingStatusPopup = enableLaunchingStatusPopup;
            this.enableBanPopup = enableBanPopup;
        }
    }

    /**
     * Held by reference, not copied, which is why the getters reflect later setter calls on this
     * builder.
     */
    private final Builder builder;
    private final UIPopupConfiguration uiPopupConfiguration;

    private GamebaseConfiguration(Builder builder) {
        this.builder = builder;
        // Fixes the popup flags as they stand at build time; later enable calls on the builder do
        // not reach this object.
        this.uiPopupConfiguration = new UIPopupConfiguration(builder.enablePopup,
                builder.enableLaunchingStatusPopup, builder.enableBanPopup);
    }

    /**
     * These three values are final in the Builder, so nothing can change them once the builder
     * exists.
     */
    public static Builder newBuilder(@NonNull String appId, @NonNull String appVersion, @NonNull String storeCode) {
        return new Builder(appId, appVersion, storeCode);
    }

    public String getAppId() {
        return builder.appId;
    }

    public String getAppVersion() {
        return builder.appVersion;
    }

    public String getStoreCode() {
        return builder.storeCode;
    }

    public String getZoneType() {
        return builder.zoneType;
    }

    public String getGameEngine() {
        return builder.gameEngine;
    }

    public String getServerApiVersion() {
        return builder.serverApiVersion;
    }

    /**
     * Null unless setServerUrl was called, because the Builder gives this field no default.
     */
    @Nullable
    public String getServerUrl() {
        return builder.serverUrl;
    }

    /**
     * Null unless setDisplayLanguageCode was called, since the Builder gives this field no
     * default.
     */
    @Nullable
    public String getDisplayLanguageCode() {
        return builder.displayLanguageCode;
    }

    public String getPushType() {
        return builder.pushType;
    }

    public UIPopupConfiguration getUIPopupConfiguration() {
        return uiPopupConfiguration;
    }

    public static final class Builder {
        private final String appId;
        private final String appVersion;
        private final String storeCode;
        /**
         * Defaults that apply when the matching setter is never called; zone, engine and API
         * version have no setter here, so they keep these values.
         */
        private String zoneType = "real";
        private String gameEngine = "NATIVE";
        private String serverApiVersion = "v1.4";
        private String serverUrl;
        private String displayLanguageCode;
        private String pushType = "FCM";
        private boolean enablePopup = false;
        private boolean enableLaunchingStatusPopup = true;
        private boolean enableBanPopup = true;

        /**
         * Private, so newBuilder is the only way to get a builder.
         */
        private Builder(String appId, String appVersion, String storeCode) {
            this.appId = appId;
            this.appVersion = appVersion;
            this.storeCode = storeCode;
        }

        public Builder setZoneType(@NonNull String zoneType) {
            this.zoneType = zoneType;
            return this;
        }

        /** The game server's WebSocket address, e.g. wss://game.example.com. */
        public Builder setServerUrl(@Nullable String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder setDisplayLanguageCode(@Nullable String displayLanguageCode) {
            this.displayLanguageCode = displayLanguageCode;
            return this;
        }

        public Builder setPushType(@NonNull String pushType) {
            this.pushType = pushType;
            return this;
        }

        public Builder enablePopup(boolean enable) {
            this.enablePopup = enable;
            return this;
        }

        public Builder enableLaunchingStatusPopup(boolean enable) {
            this.enableLaunchingStatusPopup = enable;
            return this;
        }

        public Builder enableBanPopup(boolean enable) {
            this.enableBanPopup = enable;
            return this;
        }

        /**
         * Each call returns a new configuration that shares this builder, so two configurations
         * built from it always read the same values.
         */
        public GamebaseConfiguration build() {
            return new GamebaseConfiguration(this);
        }
    }
}

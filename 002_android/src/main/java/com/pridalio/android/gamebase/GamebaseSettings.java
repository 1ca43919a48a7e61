package com.pridalio.android.gamebase;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.listener.LaunchingInfoListener;

/**
 * The SDK's settings that live for the whole process: the marketing agreement and the client
 * settings that launching gives.
 */
public final class GamebaseSettings implements LaunchingInfoListener {
    private volatile boolean marketingAgreed = false;
    private ConfigProvider configProvider;

    public void setConfigProvider(ConfigProvider configProvider) {
        this.configProvider = configProvider;
    }

    public boolean isMarketingAgreed() {
        return marketingAgreed;
    }

    public void setMarketingAgreed(boolean marketingAgreed) {
        this.marketingAgreed = marketingAgreed;
    }

    /**
     * The settings follow launching through the config provider, which is registered on its own.
     */
    @Override
    public void onLaunchingInfoUpdate(@NonNull LaunchingInfo launchingInfo) {
    }
}

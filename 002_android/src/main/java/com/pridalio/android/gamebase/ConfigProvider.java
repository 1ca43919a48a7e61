/*
 * Listens for launching information and keeps only the client settings of the most recent update.
 * The field is volatile so a reader on another thread sees the latest value, and it stays null
 * until the first update arrives.
 */
package com.pridalio.android.gamebase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingTcgbClient;
import com.pridalio.android.gamebase.listener.LaunchingInfoListener;

/**
 * Keeps the client settings of the latest launching information.
 */
public final class ConfigProvider implements LaunchingInfoListener {
    @Nullable
    private volatile LaunchingTcgbClient clientSettings;

    @Override
    public void onLaunchingInfoUpdate(@NonNull LaunchingInfo launchingInfo) {
        clientSettings = launchingInfo.getTcgbClient();
    }

    @Nullable
    public LaunchingTcgbClient getClientSettings() {
        return clientSettings;
    }
}

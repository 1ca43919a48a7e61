package com.pridalio.android.gamebase.listener;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.launching.data.LaunchingInfo;

/**
 * Told of each launching information the server sends.
 */
public interface LaunchingInfoListener {
    void onLaunchingInfoUpdate(@NonNull LaunchingInfo launchingInfo);
}

package com.pridalio.android.gamebase.module;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.GamebaseInternalReport;
import com.pridalio.android.gamebase.listener.LaunchingInfoListener;
import com.pridalio.android.gamebase.modules.AnalyticsManager;

/**
 * A module that the core creates on each initialization, hands the internal report and the
 * analytics module to, and disposes of before the next one.
 */
public abstract class GamebaseModule implements LaunchingInfoListener {
    @Nullable
    protected GamebaseInternalReport internalReport;
    @Nullable
    protected AnalyticsManager analytics;

    public void setInternalReport(@Nullable GamebaseInternalReport internalReport) {
        this.internalReport = internalReport;
    }

    public void setAnalytics(@Nullable AnalyticsManager analytics) {
        this.analytics = analytics;
    }

    public void dispose() {
        internalReport = null;
        analytics = null;
    }
}

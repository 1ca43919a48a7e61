package com.pridalio.android.gamebase.launching.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * The settings of the SDK's internal report.
 */
public class LaunchingStability extends ValueObject {
    private boolean useFlag;

    public boolean isUseFlag() {
        return useFlag;
    }
}

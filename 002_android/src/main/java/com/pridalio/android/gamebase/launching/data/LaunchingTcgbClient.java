package com.pridalio.android.gamebase.launching.data;

import com.pridalio.android.gamebase.base.ValueObject;

import java.util.Map;

/**
 * The client settings of launching.
 */
public class LaunchingTcgbClient extends ValueObject {
    private LaunchingStability stability;
    private LaunchingInnerCommonIndicator innerCommonIndicator;
    private ForceRemoteSettings forceRemoteSettings;

    public LaunchingStability getStability() {
        return stability;
    }

    public LaunchingInnerCommonIndicator getInnerCommonIndicator() {
        return innerCommonIndicator;
    }

    public ValueObject getForceRemoteSettings() {
        return forceRemoteSettings;
    }

    /** Settings that the server imposes on the SDK, e.g. its log settings. */
    public static class ForceRemoteSettings extends ValueObject {
        private Map<String, Object> log;
    }
}

/*
 * Builds a fresh map of app and device details on each call, reading them from GamebaseSystemInfo
 * plus the SDK version from Gamebase. Each caller gets its own HashMap, so changing it does not
 * affect later calls. Values come straight from the getters, and HashMap accepts null, so a getter
 * that returns null leaves a null entry.
 */
package com.pridalio.android.gamebase;

import java.util.HashMap;
import java.util.Map;

/**
 * The app and device details that the server calls carry.
 */
public final class AppInfoProvider {
    private static final AppInfoProvider instance = new AppInfoProvider();

    private AppInfoProvider() {
    }

    public static AppInfoProvider getInstance() {
        return instance;
    }

    public Map<String, Object> getAppInfo() {
        GamebaseSystemInfo info = GamebaseSystemInfo.getInstance();
        Map<String, Object> map = new HashMap<>();
        map.put("clientVersion", info.getAppVersion());
        map.put("storeCode", info.getStoreCode());
        map.put("zoneType", info.getZoneType());
        map.put("gameEngine", info.getGameEngine());
        map.put("sdkVersion", Gamebase.getSDKVersion());
        map.put("osCode", info.getOsCodeForGamebaseServer());
        map.put("osVersion", info.getOsVersion());
        map.put("deviceModel", info.getDeviceModel());
        map.put("deviceCountryCode", info.getCountryCodeOfDevice());
        map.put("usimCountryCode", info.getCountryCodeOfUSIM());
        map.put("displayLanguage", info.getDisplayLanguageCode());
        return map;
    }
}

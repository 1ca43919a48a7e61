/*
 * Wraps one private SharedPreferences file with typed getters and setters. Each getPreferences
 * call builds a new wrapper over the same file, so all wrappers see the same values. Every write
 * goes through put, and a key that was never written reads as null.
 */
package com.cynovio.android.push.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.ServiceZone;

/**
 * The push module's stored values: the configuration of the last initialize, the registered user
 * id, the device token and the default notification options.
 */
public final class PushPreferences {
    private static final String NAME = "com.cynovio.push.preferences";
    private static final String APP_KEY = "appKey";
    private static final String SERVICE_ZONE = "serviceZone";
    private static final String COUNTRY = "country";
    private static final String LANGUAGE = "language";
    private static final String USER_ID = "userId";
    private static final String TOKEN = "token";
    private static final String NOTIFICATION_OPTIONS = "notificationOptions";

    private final SharedPreferences preferences;

    private PushPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @NonNull
    public static PushPreferences getPreferences(@NonNull Context context) {
        // Using the application context means the same file is opened whichever Context the caller
        // holds.
        return new PushPreferences(context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE));
    }

    /**
     * apply updates memory at once and writes to disk in the background, so a read right after
     * sees the new value. A null value removes the key, so putUserId(null) clears the stored user.
     */
    private void put(String key, @Nullable String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putAppKey(String appKey) {
        put(APP_KEY, appKey);
    }

    @Nullable
    public String getAppKey() {
        return preferences.getString(APP_KEY, null);
    }

    public void putServiceZone(ServiceZone zone) {
        // The enum is stored by its name, which getServiceZone turns back into the constant with
        // valueOf.
        put(SERVICE_ZONE, zone.name());
    }

    @Nullable
    public ServiceZone getServiceZone() {
        String zone = preferences.getString(SERVICE_ZONE, null);
        // valueOf throws IllegalArgumentException when the stored text does not name a ServiceZone
        // constant.
        return zone == null ? null : ServiceZone.valueOf(zone);
    }

    public void putCountry(String country) {
        put(COUNTRY, country);
    }

    public void putLanguage(String language) {
        put(LANGUAGE, language);
    }

    public void putUserId(@Nullable String userId) {
        put(USER_ID, userId);
    }

    @Nullable
    public String getToken() {
        return preferences.getString(TOKEN, null);
    }

    public void putToken(String token) {
        put(TOKEN, token);
    }

    @Nullable
    public String getNotificationOptions() {
        return preferences.getString(NOTIFICATION_OPTIONS, null);
    }

    public void putNotificationOptions(String json) {
        put(NOTIFICATION_OPTIONS, json);
    }
}

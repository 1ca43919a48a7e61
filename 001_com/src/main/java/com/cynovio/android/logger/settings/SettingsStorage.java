/*
 * Persists logger settings per app key as one JSON string in a private SharedPreferences file, and
 * rebuilds them as a BaseSettings named "Stored". save and load use the same twelve keys, so
 * whatever save writes, load reads back.
 */
package com.cynovio.android.logger.settings;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.logger.LogLevel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last settings fetched for each app key on the device.
 */
public final class SettingsStorage {
    private static final String NAME = "com.cynovio.logger.settings";

    private SettingsStorage() {
    }

    public static void save(@NonNull Context context, @NonNull String appKey, @NonNull LoggerSettings settings)
            throws JSONException {
        // org.json's put with a null value removes the key, so a null level or string is simply
        // absent from the stored JSON; the int and booleans are always written.
        JSONObject json = new JSONObject()
                .put("logLevel", settings.getLogLevel() == null ? null : settings.getLogLevel().name())
                .put("logDirectory", settings.getLogDirectory())
                .put("logFileCount", settings.getLogFileCount())
                .put("logSetting", settings.getLogSetting())
                .put("logEnabled", settings.isLogEnabled())
                .put("logFileEnabled", settings.isLogFileEnabled())
                .put("crashEnabled", settings.isCrashEnabled())
                .put("crashReportUrl", settings.getCrashReportUrl())
                .put("apiEnabled", settings.isApiEnabled())
                .put("apiUrl", settings.getApiUrl())
                .put("projectVersion", settings.getProjectVersion())
                .put("mllibId", settings.getMllibId());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after save already sees the new value.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(appKey, json.toString()).apply();
    }

    /**
     * @return the stored settings, or null when none were stored for the app key.
     */
    @Nullable
    public static LoggerSettings load(@NonNull Context context, @NonNull String appKey) throws JSONException {
        String stored = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(appKey, null);
        if (stored == null) {
            return null;
        }
        JSONObject json = new JSONObject(stored);
        BaseSettings settings = new BaseSettings("Stored");
        // optString with a null fallback turns a key that save left out back into null, keeping
        // the round trip; the int and booleans use get methods because save always writes them.
        String level = json.optString("logLevel", null);
        settings.logLevel = level == null ? null : LogLevel.valueOf(level);
        settings.logDirectory = json.optString("logDirectory", null);
        settings.logFileCount = json.getInt("logFileCount");
        settings.logSetting = json.optString("logSetting", null);
        settings.logEnabled = json.getBoolean("logEnabled");
        settings.logFileEnabled = json.getBoolean("logFileEnabled");
        settings.crashEnabled = json.getBoolean("crashEnabled");
        settings.crashReportUrl = json.optString("crashReportUrl", null);
        settings.apiEnabled = json.getBoolean("apiEnabled");
        settings.apiUrl = json.optString("apiUrl", null);
        settings.projectVersion = json.optString("projectVersion", null);
        settings.mllibId = json.optString("mllibId", null);
        return settings;
    }
}

/*
 * Gives LoggerSettings a plain field-backed implementation that the other settings classes build
 * on: DefaultSettings sets a few fields in its constructor, SettingsStorage.load fills a "Stored"
 * instance field by field, and applySettings copies every value from another LoggerSettings.
 * Fields not set keep Java's defaults, so an unset level or string reads as null, a count as 0 and
 * a flag as false.
 */
package com.cynovio.android.logger.settings;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.logger.ApiVersion;
import com.cynovio.android.logger.LogLevel;

/**
 * Logger settings held in fields, named after where they come from. Subclasses whose values come
 * from elsewhere fill them in {@link #update}.
 */
public class BaseSettings implements LoggerSettings {
    /**
     * Only used as the toString prefix: "Default" gives DefaultSettings{...}.
     */
    @NonNull
    private final String name;
    protected LogLevel logLevel;
    protected String logDirectory;
    protected int logFileCount;
    protected String logSetting;
    protected boolean logEnabled;
    protected boolean logFileEnabled;
    protected boolean crashEnabled;
    protected String crashReportUrl;
    protected boolean apiEnabled;
    protected String apiUrl;
    protected String projectVersion;
    protected String mllibId;

    protected BaseSettings(@NonNull String name) {
        this.name = name;
    }

    /**
     * Does nothing here, so a BaseSettings or DefaultSettings keeps the values it was built with;
     * CynoVioLogger calls it on a ConsoleSettings on its sender thread before using that object.
     */
    public void update(@NonNull Context context, @NonNull ApiVersion apiVersion, @NonNull ServiceZone serviceZone,
                       @NonNull String appKey) {
    }

    /**
     * Copies all twelve values, replacing each field even where the source returns null, 0 or
     * false.
     */
    protected void applySettings(@NonNull LoggerSettings settings) {
        logLevel = settings.getLogLevel();
        logDirectory = settings.getLogDirectory();
        logFileCount = settings.getLogFileCount();
        logSetting = settings.getLogSetting();
        logEnabled = settings.isLogEnabled();
        logFileEnabled = settings.isLogFileEnabled();
        crashEnabled = settings.isCrashEnabled();
        crashReportUrl = settings.getCrashReportUrl();
        apiEnabled = settings.isApiEnabled();
        apiUrl = settings.getApiUrl();
        projectVersion = settings.getProjectVersion();
        mllibId = settings.getMllibId();
    }

    @Override
    public LogLevel getLogLevel() {
        return logLevel;
    }

    @Override
    public String getLogDirectory() {
        return logDirectory;
    }

    @Override
    public int getLogFileCount() {
        return logFileCount;
    }

    @Override
    public String getLogSetting() {
        return logSetting;
    }

    @Override
    public boolean isLogEnabled() {
        return logEnabled;
    }

    @Override
    public boolean isLogFileEnabled() {
        return logFileEnabled;
    }

    @Override
    public boolean isCrashEnabled() {
        return crashEnabled;
    }

    @Override
    public String getCrashReportUrl() {
        return crashReportUrl;
    }

    @Override
    public boolean isApiEnabled() {
        return apiEnabled;
    }

    @Override
    public String getApiUrl() {
        return apiUrl;
    }

    @Override
    public String getProjectVersion() {
        return projectVersion;
    }

    @Override
    public String getMllibId() {
        return mllibId;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists five of the values only; the directory, file, URL and id fields are left out.
        return name + "Settings{logLevel=" + logLevel + ", logEnabled=" + logEnabled + ", crashEnabled="
                + crashEnabled + ", apiEnabled=" + apiEnabled + ", projectVersion=" + projectVersion + '}';
    }
}

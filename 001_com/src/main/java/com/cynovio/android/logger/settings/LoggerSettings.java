/*
 * Read-only view of the logger's twelve settings, implemented by BaseSettings and written and read
 * value by value by SettingsStorage.
 */
package com.cynovio.android.logger.settings;

import com.cynovio.android.logger.LogLevel;

/**
 * The logger's settings.
 */
public interface LoggerSettings {
    LogLevel getLogLevel();

    String getLogDirectory();

    int getLogFileCount();

    String getLogSetting();

    boolean isLogEnabled();

    boolean isLogFileEnabled();

    boolean isCrashEnabled();

    String getCrashReportUrl();

    boolean isApiEnabled();

    String getApiUrl();

    String getProjectVersion();

    String getMllibId();
}

package com.cynovio.android.logger.settings;

import com.cynovio.android.logger.LogLevel;

/**
 * The settings used when neither the console nor a stored copy has any: every log level, to the
 * log channel and crash reports, no files.
 */
public class DefaultSettings extends BaseSettings {
    public DefaultSettings() {
        super("Default");
        logLevel = LogLevel.DEBUG;
        logEnabled = true;
        crashEnabled = true;
    }
}

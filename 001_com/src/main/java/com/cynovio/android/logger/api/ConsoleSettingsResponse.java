/*
 * Parses the console's settings JSON into immutable values: four top-level fields, three nested
 * objects each turned into a small config class, and the version and node strings. Every value is
 * read with a get method, so a missing or wrongly typed key makes the constructor throw
 * JSONException and no half-filled object is returned.
 */
package com.cynovio.android.logger.api;

import androidx.annotation.NonNull;

import com.cynovio.android.logger.LogLevel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logger settings that the console holds for an app. Every part is required.
 */
public class ConsoleSettingsResponse {
    private final LogLevel logLevel;
    private final String logDirectory;
    private final int logFileCount;
    private final String logSetting;
    private final LogConfig logConfig;
    private final CrashConfig crashConfig;
    private final ChannelConfig apiConfig;
    private final String projectVersion;
    private final String nodeId;

    /**
     * Package-private: ConsoleSettingsApi.fetch builds it from the response body.
     */
    ConsoleSettingsResponse(@NonNull JSONObject json) throws JSONException {
        String level = json.getString("logLevel");
        try {
            // valueOf matches the constant name exactly, so "INFO" parses but "info" or "VERBOSE"
            // does not; the IllegalArgumentException is rethrown as JSONException so callers
            // handle one exception type for any bad body.
            logLevel = LogLevel.valueOf(level);
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown log level: " + level);
        }
        logDirectory = json.getString("logDirectory");
        logFileCount = json.getInt("logFileCount");
        logSetting = json.getString("logSetting");
        JSONObject log = json.getJSONObject("logConfig");
        logConfig = new LogConfig(log.getBoolean("enabled"), log.getBoolean("fileLevel"));
        JSONObject crash = json.getJSONObject("crashConfig");
        crashConfig = new CrashConfig(crash.getBoolean("enabled"), crash.getString("reportUrl"));
        JSONObject api = json.getJSONObject("apiConfig");
        // The apiConfig object is read into a ChannelConfig, the same shape of an enabled flag and
        // a URL as the crash config but under the key url instead of reportUrl.
        apiConfig = new ChannelConfig(api.getBoolean("enabled"), api.getString("url"));
        projectVersion = json.getString("projectVersion");
        nodeId = json.getString("nodeId");
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public String getLogDirectory() {
        return logDirectory;
    }

    public int getLogFileCount() {
        return logFileCount;
    }

    public String getLogSetting() {
        return logSetting;
    }

    public LogConfig getLogConfig() {
        return logConfig;
    }

    public CrashConfig getCrashConfig() {
        return crashConfig;
    }

    public ChannelConfig getApiConfig() {
        return apiConfig;
    }

    public String getProjectVersion() {
        return projectVersion;
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Whether logs are enabled, plus the boolean fileLevel, from the nested logConfig object.
     */
    public static class LogConfig {
        private final boolean enabled;
        private final boolean fileLevel;

        LogConfig(boolean enabled, boolean fileLevel) {
            this.enabled = enabled;
            this.fileLevel = fileLevel;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /** Whether logs are also written to files. */
        public boolean getFileLevel() {
            return fileLevel;
        }
    }

    /**
     * The crash enabled flag and its reportUrl string, from crashConfig.
     */
    public static class CrashConfig {
        private final boolean enabled;
        private final String reportUrl;

        CrashConfig(boolean enabled, String reportUrl) {
            this.enabled = enabled;
            this.reportUrl = reportUrl;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getReportUrl() {
            return reportUrl;
        }
    }

    /**
     * An enabled flag with a URL; here it carries apiConfig.
     */
    public static class ChannelConfig {
        private final boolean enabled;
        private final String url;

        ChannelConfig(boolean enabled, String url) {
            this.enabled = enabled;
            this.url = url;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getUrl() {
            return url;
        }
    }
}

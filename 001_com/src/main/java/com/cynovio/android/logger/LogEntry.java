/*
 * Holds one log for the cloud logger and turns it into the JSON object the collector is sent. Each
 * entry gets a random UUID as its transaction id and the wall-clock time in milliseconds when it
 * is constructed, so both are fixed before the entry is queued. toJson adds the app key, which the
 * entry itself does not hold.
 */
package com.cynovio.android.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/**
 * One log of the cloud logger: its type, level, message, transaction id and user fields.
 */
public class LogEntry {
    private final String logType;
    private final LogLevel logLevel;
    private final String logMessage;
    private final String transactionId = UUID.randomUUID().toString();
    private final long createTime = System.currentTimeMillis();
    @Nullable
    private final Map<String, Object> userFields;

    public LogEntry(@NonNull String logType, @NonNull LogLevel logLevel, @NonNull String logMessage,
                    @Nullable Map<String, Object> userFields) {
        this.logType = logType;
        this.logLevel = logLevel;
        this.logMessage = logMessage;
        this.userFields = userFields;
    }

    public String getLogType() {
        return logType;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public String getTransactionId() {
        return transactionId;
    }

    @Nullable
    public Map<String, Object> getUserFields() {
        return userFields;
    }

    /**
     * The entry as the collector takes it; user fields are top-level keys.
     */
    JSONObject toJson(String appKey) throws JSONException {
        // The fixed keys are put after the user fields, so they win: a user field named "body" is
        // replaced by the message.
        JSONObject json = userFields == null ? new JSONObject() : new JSONObject(userFields);
        return json.put("projectName", appKey)
                .put("logType", logType)
                .put("logLevel", logLevel.name())
                .put("body", logMessage)
                .put("transactionID", transactionId)
                .put("createTime", createTime);
    }
}

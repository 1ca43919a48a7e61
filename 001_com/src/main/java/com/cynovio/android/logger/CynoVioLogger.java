package com.cynovio.android.logger;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.http.HttpClient;
import com.cynovio.android.http.HttpResponse;
import com.cynovio.android.logger.settings.ConsoleSettings;
import com.cynovio.android.logger.settings.DefaultSettings;
import com.cynovio.android.logger.settings.LoggerSettings;
import com.cynovio.android.util.TextUtil;
import com.cynovio.android.util.UiThreadHelper;

import org.json.JSONException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cloud logger: sends each log, with the user fields set so far, to the log collector (one
 * JSON POST a log, in order, off the UI thread) and tells the listener the outcome on the UI
 * thread. The collector's base URL is read from the system property {@link #URL_PROPERTY}. A log
 * is sent only while the logger console's settings enable logs and its level is at or above
 * theirs.
 */
public final class CynoVioLogger {
    public static final String URL_PROPERTY = "cynovio.logger.url";

    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private static final Map<String, Object> userFields = new ConcurrentHashMap<>();
    @Nullable
    private static volatile String appKey;
    @Nullable
    private static volatile CynoVioLoggerListener listener;
    /** Read and written on the sender thread: the defaults until initialize has the console's. */
    private static LoggerSettings settings = new DefaultSettings();

    private CynoVioLogger() {
    }

    /**
     * Sets the app key, then updates the console's settings for it (or the stored copy, or the
     * defaults) on the sender thread, before the logs that follow.
     */
    public static void initialize(@NonNull Context context, @NonNull String appKey) {
        CynoVioLogger.appKey = appKey;
        Context application = context.getApplicationContext();
        sender.execute(() -> {
            ConsoleSettings console = new ConsoleSettings();
            console.update(application, ApiVersion.V2, ServiceZone.REAL, appKey);
            settings = console;
        });
    }

    public static boolean isInitialized() {
        return appKey != null;
    }

    public static void setLoggerListener(@Nullable CynoVioLoggerListener listener) {
        CynoVioLogger.listener = listener;
    }

    public static void setUserField(@NonNull String key, @NonNull Object value) {
        userFields.put(key, value);
    }

    /**
     * @throws IllegalStateException before {@link #initialize(Context, String)}.
     */
    public static void log(@NonNull LogLevel level, @NonNull String message, @Nullable Map<String, ?> fields) {
        final String key = appKey;
        if (key == null) {
            throw new IllegalStateException("CynoVioLogger is not initialized.");
        }
        Map<String, Object> entryFields = new HashMap<>(userFields);
        if (fields != null) {
            entryFields.putAll(fields);
        }
        final LogEntry entry = new LogEntry("NORMAL", level, message, entryFields);
        sender.execute(() -> {
            if (!settings.isLogEnabled() || level.compareTo(settings.getLogLevel()) < 0) {
                return;
            }
            Exception failure = send(key, entry);
            CynoVioLoggerListener current = listener;
            if (current != null) {
                UiThreadHelper.runOnUiThread(() -> {
                    if (failure == null) {
                        current.onSuccess(entry);
                    } else {
                        current.onError(entry, failure);
                    }
                });
            }
        });
    }

    @Nullable
    private static Exception send(String key, LogEntry entry) {
        String url = System.getProperty(URL_PROPERTY);
        try {
            if (TextUtil.isEmpty(url)) {
                throw new IOException("The log collector URL is not set: " + URL_PROPERTY);
            }
            HttpResponse response = HttpClient.request("POST", url + "/logs", entry.toJson(key).toString());
            return response.isSuccessful() ? null
                    : new IOException("(" + response.getCode() + ") " + response.getMessage() + " from the log collector");
        } catch (IOException | JSONException e) {
            return e;
        }
    }
}

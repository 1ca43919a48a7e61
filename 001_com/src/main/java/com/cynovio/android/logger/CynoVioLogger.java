package com.cynovio.android.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.util.UiThreadHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cloud logger: sends each log, with the user fields set so far, to the log collector of the
 * app key (one JSON POST a log, in order, off the UI thread) and tells the listener the outcome.
 */
public final class CynoVioLogger {
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private static final Map<String, Object> userFields = new ConcurrentHashMap<>();
    @Nullable
    private static volatile String appKey;
    @Nullable
    private static volatile String collectorUrl;
    @Nullable
    private static volatile CynoVioLoggerListener listener;

    private CynoVioLogger() {
    }

    public static void initialize(@NonNull String appKey, @NonNull String collectorUrl) {
        CynoVioLogger.appKey = appKey;
        CynoVioLogger.collectorUrl = collectorUrl;
    }

    public static boolean isInitialized() {
        return collectorUrl != null;
    }

    public static void setLoggerListener(@Nullable CynoVioLoggerListener listener) {
        CynoVioLogger.listener = listener;
    }

    public static void setUserField(@NonNull String key, @NonNull Object value) {
        userFields.put(key, value);
    }

    /**
     * @throws IllegalStateException before {@link #initialize(String, String)}.
     */
    public static void log(@NonNull LogLevel level, @NonNull String message, @Nullable Map<String, ?> fields) {
        if (!isInitialized()) {
            throw new IllegalStateException("CynoVioLogger is not initialized.");
        }
        Map<String, Object> entryFields = new HashMap<>(userFields);
        if (fields != null) {
            entryFields.putAll(fields);
        }
        final LogEntry entry = new LogEntry("NORMAL", level, message, entryFields);
        final String key = appKey;
        final String url = collectorUrl;
        sender.execute(() -> {
            Exception failure = send(url, key, entry);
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
    private static Exception send(String url, String key, LogEntry entry) {
        try {
            byte[] body = entry.toJson(key).toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            return code / 100 == 2 ? null : new IOException("HTTP " + code + " from the log collector");
        } catch (Exception e) {
            return e;
        }
    }
}

package com.cynovio.android.logger;

import androidx.annotation.NonNull;

/**
 * Hears, on the UI thread, whether each log reached the collector.
 */
public interface CynoVioLoggerListener {
    void onSuccess(@NonNull LogEntry entry);

    void onError(@NonNull LogEntry entry, @NonNull Exception exception);
}

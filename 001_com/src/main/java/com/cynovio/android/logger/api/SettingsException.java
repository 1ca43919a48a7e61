package com.cynovio.android.logger.api;

/**
 * The console's settings could not be fetched.
 */
public class SettingsException extends Exception {
    public SettingsException(String message) {
        super(message);
    }

    public SettingsException(String message, Throwable cause) {
        super(message, cause);
    }
}

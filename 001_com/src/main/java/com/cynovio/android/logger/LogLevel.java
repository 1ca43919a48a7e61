package com.cynovio.android.logger;

/**
 * Log levels of the cloud logger, from the most verbose to none.
 */
public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL,
    NONE
}

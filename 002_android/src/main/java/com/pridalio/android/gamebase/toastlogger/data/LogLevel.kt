package com.pridalio.android.gamebase.toastlogger.data

/**
 * The levels of a log, as the cloud logger has them.
 */
enum class LogLevel {
    DEBUG, INFO, WARN, ERROR, FATAL, NONE
}

fun com.cynovio.android.logger.LogLevel.toGbLogLevel(): LogLevel = LogLevel.valueOf(name)

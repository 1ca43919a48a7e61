/*
 * Wraps the cloud logger behind static entry points that Java can call. One volatile listener is
 * kept here and also registered with the logger in adapted form, so library outcomes reach it as
 * SDK log entries and errors. Every log call funnels into logWithFields. That method forwards to
 * the logger once it is initialized, and otherwise reports the entry to the listener as failed.
 * initialize must run before any log is delivered.
 */
package com.pridalio.android.gamebase.loggerhelper

import android.content.Context
import com.cynovio.android.logger.CynoVioLogger
import com.cynovio.android.logger.CynoVioLoggerListener
import com.cynovio.android.logger.LogLevel
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.toastlogger.LoggerConfiguration
import com.pridalio.android.gamebase.toastlogger.data.LogEntry
import com.pridalio.android.gamebase.toastlogger.data.LoggerListener
import com.pridalio.android.gamebase.toastlogger.data.toGbLogLevel

/**
 * The game's logs, sent through the cloud logger; the game's listener hears each outcome.
 */
object LoggerHelper {
    private const val TAG = "LoggerHelper"
    private const val DOMAIN = "com.pridalio.android.gamebase.loggerhelper.LoggerHelper"

    @Volatile
    private var listener: LoggerListener? = null

    @JvmStatic
    fun setLoggerListener(listener: LoggerListener?) {
        // Kept here as well, because logWithFields reports uninitialized failures itself without
        // the library.
        this.listener = listener
        // A null listener unregisters the library listener. Otherwise library entries are copied
        // into LogEntry, and library exceptions are wrapped as a LOGGER_EXTERNAL_LIBRARY_ERROR.
        CynoVioLogger.setLoggerListener(listener?.let {
            object : CynoVioLoggerListener {
                override fun onSuccess(entry: com.cynovio.android.logger.LogEntry) = it.onSuccess(LogEntry(entry))

                override fun onError(entry: com.cynovio.android.logger.LogEntry, exception: Exception) =
                    it.onError(LogEntry(entry), GamebaseError.newError(DOMAIN, GamebaseError.LOGGER_EXTERNAL_LIBRARY_ERROR, exception))
            }
        })
    }

    @JvmStatic
    fun initialize(context: Context, loggerConfiguration: LoggerConfiguration) {
        Logger.d(TAG, "initialize($loggerConfiguration)")
        CynoVioLogger.initialize(context, loggerConfiguration.appKey)
    }

    @JvmStatic
    fun log(level: LogLevel, message: String) {
        logWithFields(level, message, null)
    }

    @JvmStatic
    fun logWithArgs(level: LogLevel, message: String, vararg args: Any?) {
        // Formats before logging, e.g. "stage %d cleared" with 3 becomes "stage 3 cleared". If the
        // arguments do not match the format, String.format throws before anything is logged.
        logWithFields(level, String.format(message, *args), null)
    }

    /**
     * Before initialize the log is not sent: the listener hears error 6001.
     */
    @JvmStatic
    fun logWithFields(level: LogLevel, message: String, fieldSet: Map<String, String>?) {
        if (CynoVioLogger.isInitialized()) {
            CynoVioLogger.log(level, message, fieldSet)
            return
        }
        Logger.w(TAG, "The logger is not initialized.")
        val entry = LogEntry.newBuilder().setLogLevel(level.toGbLogLevel()).setLogMessage(message).setUserFields(fieldSet).build()
        listener?.onError(entry, GamebaseError.newError(DOMAIN, GamebaseError.LOGGER_NOT_INITIALIZED))
    }

    @JvmStatic
    fun setUserField(key: String, value: Any) {
        CynoVioLogger.setUserField(key, value)
    }
}

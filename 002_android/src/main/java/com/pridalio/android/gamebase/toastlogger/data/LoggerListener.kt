package com.pridalio.android.gamebase.toastlogger.data

import com.pridalio.android.gamebase.base.GamebaseException

/**
 * Hears, on the main thread, whether each log reached the log collector.
 */
interface LoggerListener {
    fun onSuccess(log: LogEntry)

    fun onError(log: LogEntry, exception: GamebaseException)
}

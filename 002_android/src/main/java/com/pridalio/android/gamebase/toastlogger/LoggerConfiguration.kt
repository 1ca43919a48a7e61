package com.pridalio.android.gamebase.toastlogger

/**
 * The app key of the logs and the address of their collector.
 */
data class LoggerConfiguration(val appKey: String, val collectorUrl: String)

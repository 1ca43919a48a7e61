package com.pridalio.android.gamebase.toastlogger

/**
 * The app key that the game's logs are collected under.
 */
data class LoggerConfiguration(val appKey: String)

package com.pridalio.android.gamebase.internal.listeners

/**
 * Told to system information observers when the store code changes.
 */
data class GamebaseSystemInfoStoreCodeChangedResult(val oldStoreCode: String?, val newStoreCode: String)

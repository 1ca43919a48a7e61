package com.pridalio.android.gamebase.purchase.toastiap.iap

/**
 * A purchase flow is already running in the store.
 */
class GbIapInProgressException(message: String) : Exception(message)

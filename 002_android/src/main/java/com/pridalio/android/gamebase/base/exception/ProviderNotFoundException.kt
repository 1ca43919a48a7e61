package com.pridalio.android.gamebase.base.exception

/**
 * The class that provides a module is not in the build.
 */
class ProviderNotFoundException(message: String, cause: Throwable?) : Exception(message, cause)

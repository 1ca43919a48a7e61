package com.pridalio.android.gamebase.base.coroutine

/**
 * The outcome of a suspended call: a value or an error.
 */
sealed class SuspendResult<out E, out T> {
    data class Success<out T>(val value: T) : SuspendResult<Nothing, T>()
    data class Failure<out E>(val error: E) : SuspendResult<E, Nothing>()
}

package com.pridalio.android.gamebase.message

/**
 * A request that turns a successful answer into its own result type.
 */
interface ResponseParser<T> {
    fun parse(response: ResponseMessage): T
}

package com.pridalio.android.gamebase.util

import android.os.Handler
import android.os.Looper

/**
 * Runs the block now when called on the main thread, otherwise posts it there.
 */
fun runOnMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        Handler(Looper.getMainLooper()).post(block)
    }
}

/*
 * Runs logout or withdrawal on each given provider at once and calls the caller back a single
 * time, after the last provider has finished. The callback always gets null, so a failure at any
 * one provider is never reported. An empty collection calls back right away.
 */
package com.pridalio.android.gamebase.auth

import android.app.Activity
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.base.auth.AuthProvider
import java.util.concurrent.atomic.AtomicInteger

/**
 * Logs out of every IdP, then calls back once.
 */
fun AuthProviderManager.logoutAll(activity: Activity?, providers: Collection<AuthProvider>, callback: GamebaseCallback?) {
    val done = countdown(providers.size, callback)
    providers.forEach { logout(activity, it.providerName) { done() } }
}

/**
 * Withdraws from every IdP, then calls back once.
 */
fun AuthProviderManager.withdrawAll(activity: Activity, providers: Collection<AuthProvider>, callback: GamebaseCallback?) {
    val done = countdown(providers.size, callback)
    providers.forEach { it.withdraw(activity) { done() } }
}

/**
 * Returns the completion hook that each provider calls once. The AtomicInteger counts down so that
 * only the call that reaches zero fires the callback. For example, with 3 providers the count goes
 * 2, 1, 0, and the callback runs on the third call. A count of 0 calls back here, and the hook
 * that is returned is never called.
 */
private fun countdown(count: Int, callback: GamebaseCallback?): () -> Unit {
    if (count == 0) {
        callback?.onCallback(null)
    }
    val remaining = AtomicInteger(count)
    return {
        if (remaining.decrementAndGet() == 0) {
            callback?.onCallback(null)
        }
    }
}

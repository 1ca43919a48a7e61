/*
 * Runs background work as children of one shared scope whose SupervisorJob keeps a failed child
 * from cancelling its siblings or the scope. Each launch adds a name and a handler that logs the
 * uncaught failure under that name.
 */
package com.pridalio.android.gamebase.base.coroutine

import com.pridalio.android.gamebase.base.log.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * The SDK's one coroutine scope. A failing coroutine is logged under its name and does not cancel
 * the others.
 */
object GamebaseCoroutine {
    private const val TAG = "GamebaseCoroutine"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun launch(
        name: String = "coroutine",
        context: CoroutineContext = Dispatchers.Default,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        val handler = CoroutineExceptionHandler { _, e -> Logger.e(TAG, "[$name] failed: $e") }
        // In a context sum the right side wins, so the caller's dispatcher replaces Default, while
        // the name and the handler replace any that the caller's context held.
        return scope.launch(context + CoroutineName(name) + handler, block = block)
    }
}

/*
 * Runs coroutines on one named daemon thread from a single-thread executor, and each read of
 * looper wraps the same shared scope. interrupt, quit and quitSafely all lead to terminate, which
 * cancels the scope, stops the executor and closes the dispatcher.
 */
package com.syravio.temon_mainboard.runtime

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel

class CoroutineHandlerThread(private val name: String) {
    private val closed = AtomicBoolean(false)
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, name).apply { isDaemon = true }
    }
    private val dispatcher = executor.asCoroutineDispatcher()
    private var scope = CoroutineScope(Job() + dispatcher)

    val looper: CoroutineLooper
        get() = CoroutineLooper(scope)

    // The executor thread is created lazily, so there is nothing to start.
    fun start() = Unit

    fun interrupt() {
        terminate()
    }

    fun quit(): Boolean = terminate()

    fun quitSafely(): Boolean = quit()

    private fun terminate(): Boolean {
        // compareAndSet lets only the first caller tear down, so repeated or concurrent quits just
        // return true.
        if (closed.compareAndSet(false, true)) {
            scope.cancel("$name quit")
            executor.shutdownNow()
            dispatcher.close()
        }
        return true
    }
}

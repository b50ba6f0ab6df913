/*
 * Creates and starts a CoroutineHandlerThread named "kkit808-command-runtime" each time it is
 * invoked.
 */
package com.syravio.temon_mainboard.boards.kkit808.protocol

import com.syravio.temon_mainboard.runtime.CoroutineHandlerThread

private object Kkit808WorkerThreadFactory : () -> CoroutineHandlerThread {
    override fun invoke(): CoroutineHandlerThread = CoroutineHandlerThread("kkit808-command-runtime").apply {
        start()
    }
}

/*
 * Holds one serial transport and one event callback for the whole process. configure starts a
 * coroutine that collects incoming frames, passes each to BoardSerialBus listeners and then
 * reports it to the sink. open, send and close block the calling thread until the transport call
 * finishes, and return a failure value when nothing is configured. release cancels the collector
 * and the scope, then builds a fresh scope so configure can run again.
 */
package com.syravio.temon_mainboard.runtime

import com.syravio.temon_mainboard.api.BoardEvent
import com.syravio.temon_mainboard.api.SerialTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object BoardRuntime {
    private var transport: SerialTransport? = null
    private var frameJob: Job? = null
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal var eventSink: (BoardEvent) -> Unit = {}

    @Synchronized
    fun configure(serialTransport: SerialTransport, sink: (BoardEvent) -> Unit) {
        // Cancelling the previous collector keeps a reconfigure from leaving two collectors that
        // would each dispatch every frame.
        frameJob?.cancel()
        transport = serialTransport
        eventSink = sink
        frameJob = scope.launch {
            serialTransport.frames.collect { frame ->
                BoardSerialBus.dispatch(frame.port, frame.bytes)
                // The sink field is read on every frame, so after release the field holds the
                // empty lambda and later frames reach no sink.
                eventSink(BoardEvent.FrameReceived(frame))
            }
        }
    }

    @Synchronized
    fun release() {
        frameJob?.cancel()
        frameJob = null
        // A cancelled scope cannot launch again, so a new scope is created for the next configure.
        scope.cancel()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        transport = null
        eventSink = {}
    }

    fun open(port: String, baudRate: Int, intervalMs: Long = 0): Int {
        // A result of -1 means no transport is configured.
        val current = transport ?: return -1
        return runBlocking { current.open(port, baudRate, intervalMs) }
    }

    fun send(port: String?, bytes: ByteArray): Boolean {
        // Null or blank ports are rejected before the transport is checked.
        if (port.isNullOrBlank()) return false
        val current = transport ?: return false
        return runBlocking { current.send(port, bytes) }
    }

    fun close(port: String) {
        val current = transport ?: return
        runBlocking { current.close(port) }
    }

    fun emit(event: BoardEvent) {
        eventSink(event)
    }
}

/*
 * Holds one serial transport and one event sink for the whole process and bridges between them.
 * attach cancels any earlier frame collection and stores both. It then launches a collector that
 * hands each incoming frame first to BoardSerialBus and then to the sink as FrameReceived.
 * openPort, sendBytes and closePort block the calling thread on the transport's suspend calls, and
 * fall back to -1, false or a no-op while nothing is attached. release tears everything down and
 * leaves a fresh scope, so attach can be called again.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object SerialBridge {

    private var transport: SerialPortApi? = null

    private var eventSink: (DriverEvent) -> Unit = {}

    private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var frameJob: Job? = null

    @Synchronized
    fun attach(serialTransport: SerialPortApi, sink: (DriverEvent) -> Unit) {
        frameJob?.cancel()
        transport = serialTransport
        eventSink = sink
        frameJob = scope.launch {
            serialTransport.frames.collect { frame ->
                BoardSerialBus.dispatchFrame(frame.port, frame.bytes)
                eventSink(DriverEvent.FrameReceived(frame))
            }
        }
    }

    @Synchronized
    fun release() {
        frameJob?.cancel()
        frameJob = null
        // A cancelled scope cannot start new coroutines, so a new one replaces it for the next
        // attach.
        scope.cancel()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        transport = null
        eventSink = {}
    }

    @Throws(InterruptedException::class)
    fun openPort(port: String, baudRate: Int, intervalMs: Long): Int {
        return transport?.let { runBlocking { it.open(port, baudRate, intervalMs) } } ?: -1
    }

    @Throws(InterruptedException::class)
    fun sendBytes(port: String?, bytes: ByteArray): Boolean {
        if (port.isNullOrBlank()) return false
        val activeTransport = transport ?: return false
        return runBlocking {
            activeTransport.send(port, bytes)
        }
    }

    @Throws(InterruptedException::class)
    fun closePort(port: String) {
        val activeTransport = transport ?: return
        runBlocking { activeTransport.close(port) }
    }

    fun dispatch(event: DriverEvent) {
        eventSink(event)
    }
}

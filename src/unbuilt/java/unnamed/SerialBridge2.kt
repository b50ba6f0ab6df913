/*
 * Forwards port calls to SerialBridge with guards for blank paths, and wraps each DataListener in
 * its own adapter registered on BoardSerialBus. The adapters are tracked in a concurrent map, so
 * the original listener is enough to detach them later.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap

object SerialBridge2 {
    const val OPEN_OK = 0

    fun interface DataListener {
        fun onDataReceived(
            port: String?,
            data: ByteArray?,
            length: Int
        )
    }

    private class ListenerAdapter(
        private val listener: DataListener
    ) : BoardSerialBus.FrameListener {
        override fun onDataReceived(
            port: String?,
            data: ByteArray?,
            length: Int
        ) {
            listener.onDataReceived(port, data, length)
        }
    }

    /**
     * Keyed by the caller's listener, so removal finds the exact adapter instance that was
     * registered.
     */
    private val adapters = ConcurrentHashMap<DataListener, BoardSerialBus.FrameListener>()

    @Throws(InterruptedException::class)
    fun openPort(
        port: String?,
        baudRate: Int,
        sendIntervalMs: Long = -1
    ): Int = when {
        // A null or blank port returns -1 without calling SerialBridge.
        port.isNullOrBlank() -> -1

        else -> SerialBridge.openPort(port, baudRate, sendIntervalMs)
    }

    fun addListener(listener: DataListener) {
        val adapter = ListenerAdapter(listener)

        // Replacing a listener detaches its previous adapter from the bus.
        adapters.put(listener, adapter)?.let(BoardSerialBus::removeListener)

        BoardSerialBus.addListener(adapter)
    }

    fun removeListener(listener: DataListener) {
        adapters.remove(listener)?.let(BoardSerialBus::removeListener)
    }

    @Throws(InterruptedException::class)
    fun closePort(path: String?) {
        // Null or blank paths are ignored.
        if (!path.isNullOrBlank()) {
            SerialBridge.closePort(path)
        }
    }
}

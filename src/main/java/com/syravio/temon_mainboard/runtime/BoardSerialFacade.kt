/*
 * Adapts callers that pass nullable ports and their own listener type onto BoardRuntime and
 * BoardSerialBus. Each caller listener is wrapped in a bus adapter, and the map keeps that adapter
 * so it can be found and unregistered later.
 */
package com.syravio.temon_mainboard.runtime

import java.util.concurrent.ConcurrentHashMap

object BoardSerialFacade {
    const val OPEN_OK = 0
    private val adapters = ConcurrentHashMap<OnDataReceivedListener, BoardSerialBus.Listener>()

    fun interface OnDataReceivedListener {
        fun onDataReceived(port: String?, data: ByteArray?, length: Int)
    }

    /**
     * The default interval of -1 is passed through unchanged, unlike the default of 0 in
     * BoardRuntime.open.
     */
    fun open(port: String?, baudRate: Int, sendIntervalMs: Long = -1L): Int {
        if (port.isNullOrBlank()) return -1
        return BoardRuntime.open(port, baudRate, sendIntervalMs)
    }

    fun close(port: String?) {
        if (!port.isNullOrBlank()) BoardRuntime.close(port)
    }

    fun onDataReceived(listener: OnDataReceivedListener) {
        val adapter = object : BoardSerialBus.Listener {
            override fun onDataReceived(port: String?, data: ByteArray?, length: Int) {
                listener.onDataReceived(port, data, length)
            }
        }
        // Registering the same listener twice swaps out its old adapter, so it still gets each
        // frame only once.
        adapters.put(listener, adapter)?.let(BoardSerialBus::remove)
        BoardSerialBus.add(adapter)
    }

    fun removeOnDataReceived(listener: OnDataReceivedListener) {
        adapters.remove(listener)?.let(BoardSerialBus::remove)
    }
}

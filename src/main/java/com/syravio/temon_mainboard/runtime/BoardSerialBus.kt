/*
 * Fans each received frame out to every registered listener, passing the array size as the length.
 * The copy-on-write set lets listeners be added or removed while a dispatch is iterating.
 */
package com.syravio.temon_mainboard.runtime

import com.syravio.temon_mainboard.BoardLog
import java.util.concurrent.CopyOnWriteArraySet

object BoardSerialBus {
    interface Listener {
        fun onDataReceived(port: String?, data: ByteArray?, length: Int)
    }

    private val listeners = CopyOnWriteArraySet<Listener>()

    fun add(listener: Listener) {
        listeners.add(listener)
    }

    fun remove(listener: Listener) {
        listeners.remove(listener)
    }

    fun dispatch(port: String, data: ByteArray) {
        listeners.forEach {
            // A throwing listener is logged, and the remaining listeners still run.
            runCatching { it.onDataReceived(port, data, data.size) }
                .onFailure { error -> BoardLog.e("BoardSerialBus", "Frame listener failed", error) }
        }
    }
}

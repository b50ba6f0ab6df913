/*
 * Fans each received serial frame out to every registered listener; the copy-on-write set lets
 * listeners be added or removed while a dispatch is iterating over it.
 */
package unnamed

import java.util.concurrent.CopyOnWriteArraySet

object BoardSerialBus {

    private val listeners = CopyOnWriteArraySet<FrameListener>()

    fun addListener(listener: FrameListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: FrameListener) {
        listeners.remove(listener)
    }

    fun dispatchFrame(port: String, data: ByteArray) {
        listeners.forEach { listener ->
            runCatching {
                // The whole array length is passed as the length, and a listener that throws is
                // only logged, so the remaining listeners still receive the frame.
                listener.onDataReceived(port, data, data.size)
            }.onFailure { error ->
                Logger2.error("BoardSerialBus", "Frame listener failed", error)
            }
        }
    }

    interface FrameListener {
        fun onDataReceived(port: String?, data: ByteArray?, length: Int)
    }
}

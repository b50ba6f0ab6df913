/*
 * Mirrors serial traffic into InsightLogger. start registers one receive listener and one send
 * listener with EasySerial; each forwards to record, which logs the frame as compact hex under the
 * port tag. stop removes both listeners. The started flag changes only inside the synchronized
 * start and stop, so repeated calls do nothing.
 */
package com.syravio.temon_base.helper.serial

import com.temon.serial.codec.HexCodec
import com.temon.serial.easy.EasySerial
import unnamed.InsightLogger

object DeviceSerialLogRecorder {
    @Volatile
    private var started = false

    /**
     * Held in a field so that stop can remove the same listener instance that start registered.
     */
    private val receivedListener =
        EasySerial.OnDataReceivedListener { port, data, length ->
            record("RX", port, data, length)
        }

    private val sentListener =
        EasySerial.OnDataSendListener { port, data, length ->
            record("TX", port, data, length)
        }

    @Synchronized
    fun start() {
        if (started) {
            return
        }
        EasySerial.onDataReceived(receivedListener)
        EasySerial.onDataSend(sentListener)
        started = true
    }

    @Synchronized
    fun stop() {
        if (!started) {
            return
        }
        EasySerial.removeOnDataReceived(receivedListener)
        EasySerial.removeOnDataSend(sentListener)
        started = false
    }

    /**
     * A vend-related frame (msg = direction or note, tag = port) goes to the same serial log.
     */
    fun captureVendTrace(msg: String, tag: String, hex: String) {
        if (hex.isEmpty()) return
        InsightLogger.info("[SERIAL][${tag.ifBlank { "UNKNOWN" }}]", "$msg $hex")
    }

    private fun record(direction: String, port: String?, data: ByteArray?, length: Int) {
        val payload = data ?: return
        if (length <= 0) {
            return
        }
        // The reported length is clamped to the buffer size; a length of 10 with an 8-byte array
        // logs 8 bytes.
        val safeLength = length.coerceAtMost(payload.size)
        if (safeLength <= 0) {
            return
        }
        val displayPort = port.orEmpty().ifBlank { "UNKNOWN" }
        // Encoding errors are logged with the clamped length and are not rethrown into the
        // EasySerial callback.
        runCatching {
            HexCodec.encode(payload, 0, safeLength)
                .filterNot { it.isWhitespace() }
                .takeIf { it.isNotEmpty() }
                ?.let { InsightLogger.info("[SERIAL][$displayPort]", "$direction $it") }
        }.onFailure { throwable ->
            InsightLogger.error(
                "[SERIAL][$displayPort]",
                "$direction encode failed: length=$safeLength",
                throwable,
            )
        }
    }
}

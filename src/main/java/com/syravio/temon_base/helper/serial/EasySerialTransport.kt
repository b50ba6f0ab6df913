/*
 * Adapts the EasySerial library to SerialTransport. A listener registered at construction turns
 * each non-empty receive callback into a SerialFrame on a hot flow. open claims the port in
 * SerialPortOwnership under this instance's token and records each success in openedPorts, the set
 * that close and send check before acting. An open that fails or throws releases the claim again.
 */
package com.syravio.temon_base.helper.serial

import com.temon.serial.easy.EasySerial
import com.temon.serial.internal.serialport.SerialPortFinder
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import com.syravio.temon_mainboard.api.SerialFrame
import com.syravio.temon_mainboard.api.SerialTransport

/** [EasySerial] 串口平台实现：基于 [SerialPortFinder] + 内部事件总线。 */
class EasySerialTransport : SerialTransport {
    private val portOwner = Any()

    /**
     * With no replay, 128 extra slots and DROP_OLDEST, tryEmit does not fail; collectors that fall
     * behind lose the oldest frames.
     */
    private val _frames = MutableSharedFlow<SerialFrame>(
        replay = 0,
        extraBufferCapacity = 128,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val frames = _frames.asSharedFlow()
    private val openedPorts = mutableSetOf<String>()

    private val listener = object : EasySerial.OnDataReceivedListener {
        override fun onDataReceived(devicePath: String?, bytes: ByteArray?, size: Int) {
            val data = bytes ?: return
            val path = devicePath?.takeIf { it.isNotBlank() } ?: return
            // The reported size is clamped to the array: size 10 over 6 bytes keeps 6, and size -1
            // drops the callback. copyOf gives the frame its own bytes, separate from the
            // library's array.
            val n = size.coerceIn(0, data.size)
            if (n == 0) return
            _frames.tryEmit(SerialFrame(path, data.copyOf(n)))
        }
    }

    init {
        EasySerial.onDataReceived(listener)
    }

    override fun availablePorts(): List<String> =
        SerialPortFinder().allDevicesPath?.mapNotNull { it.trim().takeIf(String::isNotEmpty) }.orEmpty()

    override suspend fun open(port: String, baudRate: Int, sendIntervalMs: Long): Int {
        // A refused claim returns -2 without calling the library.
        if (!SerialPortOwnership.claim(port, portOwner)) return OPEN_PORT_IN_USE
        val code = try {
            when {
                // A negative interval uses the two-argument open. Larger intervals are capped
                // before narrowing, so 5000000000 becomes 2147483647.
                sendIntervalMs >= 0L -> {
                    EasySerial.open(
                        port,
                        baudRate,
                        sendIntervalMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                    )
                }
                else -> EasySerial.open(port, baudRate)
            }
        } catch (t: Throwable) {
            SerialPortOwnership.release(port, portOwner)
            throw t
        }
        // Only 0 counts as success; any other code releases the claim and is returned unchanged.
        if (code == 0) {
            synchronized(openedPorts) { openedPorts += port }
        } else {
            SerialPortOwnership.release(port, portOwner)
        }
        return code
    }

    override suspend fun close(port: String) {
        // Ports this instance did not open are ignored, so a repeated close does nothing. The
        // claim is released even if the library's close throws.
        val wasOpen = synchronized(openedPorts) { openedPorts.remove(port) }
        if (wasOpen) {
            try {
                EasySerial.close(port)
            } finally {
                SerialPortOwnership.release(port, portOwner)
            }
        }
    }

    override suspend fun send(port: String, bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        // The membership check and the send share the monitor that open and close use, and a send
        // that throws becomes false.
        synchronized(openedPorts) {
            if (port !in openedPorts) return false
            return runCatching { EasySerial.send(port, bytes) }.isSuccess
        }
    }

    private companion object {
        const val OPEN_PORT_IN_USE = -2
    }
}

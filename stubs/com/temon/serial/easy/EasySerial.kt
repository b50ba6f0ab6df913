// Stand-in for the vendor serial library com.temon.serial (not served). It opens the named device
// path (a tty or a pty, e.g. one end of a socat pair) for reading and writing, reads it on a thread
// per port and hands each received burst to the data listeners. The baud rate cannot be set from the
// JVM and is only recorded; a pty ignores it anyway.
package com.temon.serial.easy

import com.temon.serial.core.SerialError
import com.temon.serial.core.SerialException
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

object EasySerial {
    fun interface OnDataReceivedListener {
        fun onDataReceived(port: String?, data: ByteArray?, size: Int)
    }

    fun interface OnDataSendListener {
        fun onDataSend(port: String?, data: ByteArray?, size: Int)
    }

    fun interface OnErrorListener {
        fun onError(port: String?, error: SerialError?, message: String?, exception: Throwable?)
    }

    private const val OPEN_FAILED = -1
    private const val ALREADY_OPEN = -3
    /** Bytes that arrive within this gap of each other are delivered as one frame. */
    private const val FRAME_GAP_MS = 15L

    private class OpenPort(val path: String, val baudRate: Int, val sendIntervalMs: Int) {
        val input = FileInputStream(path)
        val output = FileOutputStream(path)
        @Volatile var running = true
        @Volatile var lastSendAt = 0L
        lateinit var reader: Thread
    }

    private val ports = ConcurrentHashMap<String, OpenPort>()
    private val receivedListeners = CopyOnWriteArraySet<OnDataReceivedListener>()
    private val sendListeners = CopyOnWriteArraySet<OnDataSendListener>()
    private val errorListeners = CopyOnWriteArraySet<OnErrorListener>()

    @JvmStatic
    fun open(port: String, baudRate: Int): Int = open(port, baudRate, 0)

    /** 0 when the port is open; a negative code when it is already open or cannot be opened. */
    @JvmStatic
    @Synchronized
    fun open(port: String, baudRate: Int, sendIntervalMs: Int): Int {
        if (ports.containsKey(port)) return ALREADY_OPEN
        val opened = try {
            OpenPort(port, baudRate, sendIntervalMs.coerceAtLeast(0))
        } catch (e: IOException) {
            notifyError(port, SerialError.OPEN_FAILED, "open $port failed", e)
            return OPEN_FAILED
        }
        opened.reader = Thread({ readLoop(opened) }, "easy-serial-$port").apply { isDaemon = true }
        ports[port] = opened
        opened.reader.start()
        return 0
    }

    /** Writes all bytes to the port, keeping the port's minimum interval between sends. */
    @JvmStatic
    fun send(port: String?, bytes: ByteArray) {
        val open = port?.let { ports[it] } ?: throw SerialException(SerialError.NOT_OPEN, "port $port is not open")
        synchronized(open) {
            val wait = open.lastSendAt + open.sendIntervalMs - System.currentTimeMillis()
            if (wait > 0) Thread.sleep(wait)
            try {
                open.output.write(bytes)
                open.output.flush()
            } catch (e: IOException) {
                notifyError(port, SerialError.WRITE_FAILED, "write $port failed", e)
                throw SerialException(SerialError.WRITE_FAILED, "write $port failed", e)
            } finally {
                open.lastSendAt = System.currentTimeMillis()
            }
        }
        sendListeners.forEach { it.onDataSend(port, bytes, bytes.size) }
    }

    @JvmStatic
    fun close(port: String) {
        val open = ports.remove(port) ?: return
        open.running = false
        open.reader.join(500)
        runCatching { open.input.close() }
        runCatching { open.output.close() }
    }

    @JvmStatic
    fun closeAll() {
        ports.keys.toList().forEach(::close)
    }

    @JvmStatic fun onDataReceived(listener: OnDataReceivedListener) { receivedListeners += listener }
    @JvmStatic fun removeOnDataReceived(listener: OnDataReceivedListener) { receivedListeners -= listener }
    @JvmStatic fun onDataSend(listener: OnDataSendListener) { sendListeners += listener }
    @JvmStatic fun removeOnDataSend(listener: OnDataSendListener) { sendListeners -= listener }
    @JvmStatic fun onError(listener: OnErrorListener) { errorListeners += listener }
    @JvmStatic fun removeOnError(listener: OnErrorListener) { errorListeners -= listener }

    // available() is polled so that close() never waits on a blocked read.
    private fun readLoop(open: OpenPort) {
        val buffer = ByteArray(4096)
        try {
            while (open.running) {
                if (open.input.available() <= 0) {
                    Thread.sleep(2)
                    continue
                }
                var size = 0
                var lastByteAt = System.currentTimeMillis()
                while (open.running && size < buffer.size) {
                    val available = open.input.available()
                    if (available > 0) {
                        size += open.input.read(buffer, size, minOf(available, buffer.size - size))
                        lastByteAt = System.currentTimeMillis()
                    } else if (System.currentTimeMillis() - lastByteAt >= FRAME_GAP_MS) {
                        break
                    } else {
                        Thread.sleep(1)
                    }
                }
                if (size > 0) {
                    val frame = buffer.copyOf(size)
                    receivedListeners.forEach { it.onDataReceived(open.path, frame, size) }
                }
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: IOException) {
            if (open.running) {
                ports.remove(open.path, open)
                notifyError(open.path, SerialError.READ_FAILED, "read ${open.path} failed", e)
            }
        }
    }

    private fun notifyError(port: String?, error: SerialError, message: String, exception: Throwable?) {
        errorListeners.forEach { it.onError(port, error, message, exception) }
    }
}

/*
 * Runs serial ports over Android USB host bulk endpoints. open finds the device by name, checks
 * permission, claims the first interface with bulk IN and OUT endpoints, sets the line coding and
 * starts a daemon reader thread for the port. The ports map is the state shared by send, close,
 * shutdown and the reader threads. Received chunks go to frames and a detached device goes to
 * events. A port must be opened before send, and close stops its reader and releases it.
 */
package com.syravio.temon_base.helper.serial

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_mainboard.BoardLog
import com.syravio.temon_mainboard.api.ManagedSerialTransport
import com.syravio.temon_mainboard.api.SerialFrame
import com.syravio.temon_mainboard.api.SerialTransport
import com.syravio.temon_mainboard.api.SerialTransportEvent
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

private fun serialLog(tag: String, msg: String) {
    Logger.d("[SERIAL][$tag]", msg)
}

/**
 * Logs data as uppercase hex, two digits per byte (0x0A gives 0A); empty data logs nothing, and a
 * failure in the trace recorder is swallowed.
 */
private fun serialDataLog(tag: String, msg: String, data: ByteArray) {
    if (data.isEmpty()) return
    val hex = data.joinToString(separator = "") { b -> "%02X".format(b.toInt() and 0xFF) }
    serialLog(tag, "$msg $hex")
    runCatching {
        DeviceSerialLogRecorder.captureVendTrace(msg, tag, hex)
    }
}

/**
 * Serial ports on USB (CDC-ACM style adapters) through the Android USB host API. A port is named
 * "usb://" + the device name (e.g. usb:///dev/bus/usb/001/002); the bare /dev/bus/usb path is
 * accepted too (see [SerialPortRouting]). Written from its caller [CompositeSerialTransport].
 */
class UsbSerialTransport(context: Context) : ManagedSerialTransport {
    /**
     * Null when the service is unavailable; then no ports are listed and open returns
     * OPEN_NO_DEVICE.
     */
    private val usbManager = context.applicationContext.getSystemService(Context.USB_SERVICE) as? UsbManager

    /**
     * Per-port state; the instance is also the lock that serializes sends on that port.
     */
    private class OpenUsbPort(
        val port: String,
        val connection: UsbDeviceConnection,
        val usbInterface: UsbInterface,
        val input: UsbEndpoint,
        val output: UsbEndpoint,
        val sendIntervalMs: Long,
    ) {
        /**
         * Cleared by close, shutdown or detachment to end the reader loop.
         */
        @Volatile var running = true
        @Volatile var lastSendAt = 0L
        var reader: Thread? = null
    }

    private val ports = ConcurrentHashMap<String, OpenUsbPort>()
    /**
     * Up to 128 frames or 16 events are buffered; tryEmit never blocks the reader thread, and when
     * a buffer is full its oldest item is discarded.
     */
    private val _frames = MutableSharedFlow<SerialFrame>(extraBufferCapacity = 128, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val _events = MutableSharedFlow<SerialTransportEvent>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override val frames: Flow<SerialFrame> = _frames.asSharedFlow()
    override val events: Flow<SerialTransportEvent> = _events.asSharedFlow()

    override fun availablePorts(): List<String> =
        usbManager?.deviceList?.values?.filter { serialInterfaceOf(it) != null }?.map { USB_PREFIX + it.deviceName }.orEmpty()

    /**
     * Checks run in order: already open (-2), no USB service or device (-4), no permission (-5),
     * then interface, connection and claim failures (-4); a failed claim closes the connection
     * before returning.
     */
    override suspend fun open(port: String, baudRate: Int, sendIntervalMs: Long): Int {
        if (ports.containsKey(port)) return OPEN_IN_USE
        val manager = usbManager ?: return OPEN_NO_DEVICE
        val deviceName = port.trim().removePrefix(USB_PREFIX)
        val device = manager.deviceList?.values?.firstOrNull { it.deviceName == deviceName } ?: return OPEN_NO_DEVICE
        if (!manager.hasPermission(device)) return OPEN_NO_PERMISSION
        val (usbInterface, endpoints) = serialInterfaceOf(device) ?: return OPEN_NO_DEVICE
        val connection = manager.openDevice(device) ?: return OPEN_NO_DEVICE
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close()
            return OPEN_NO_DEVICE
        }
        // CDC SET_LINE_CODING: baud rate (little endian), 1 stop bit, no parity, 8 data bits.
        val lineCoding = byteArrayOf(
            (baudRate and 0xFF).toByte(), (baudRate shr 8 and 0xFF).toByte(),
            (baudRate shr 16 and 0xFF).toByte(), (baudRate shr 24 and 0xFF).toByte(), 0, 0, 8,
        )
        // For 9600 (0x2580) the four baud bytes are 80 25 00 00.
        connection.controlTransfer(0x21, 0x20, 0, usbInterface.id, lineCoding, lineCoding.size, TIMEOUT_MS)
        val opened = OpenUsbPort(port, connection, usbInterface, endpoints.first, endpoints.second, sendIntervalMs.coerceAtLeast(0L))
        // The port is registered before the reader starts, so a detach seen by the reader can
        // remove this exact entry.
        ports[port] = opened
        opened.reader = Thread({ readLoop(opened) }, "usb-serial-$port").apply { isDaemon = true; start() }
        return SerialTransport.OPEN_OK
    }

    override suspend fun send(port: String, bytes: ByteArray): Boolean {
        val open = ports[port] ?: return false
        if (bytes.isEmpty()) return false
        // Holding the port's lock serializes writers, so spacing is measured from the end of the
        // previous write.
        synchronized(open) {
            // E.g. interval 50 ms, last send at 1000, now 1030: this send sleeps 20 ms first.
            val wait = open.lastSendAt + open.sendIntervalMs - System.currentTimeMillis()
            if (wait > 0) Thread.sleep(wait)
            val written = open.connection.bulkTransfer(open.output, bytes, bytes.size, TIMEOUT_MS)
            open.lastSendAt = System.currentTimeMillis()
            // A partial or failed write returns false.
            return written == bytes.size
        }
    }

    /**
     * Removing the entry first stops new sends; the reader returns from each read within 200 ms
     * and is waited on for up to 400 ms before the interface is released.
     */
    override suspend fun close(port: String) {
        val open = ports.remove(port) ?: return
        open.running = false
        open.reader?.join(TIMEOUT_MS.toLong() * 2)
        runCatching { open.connection.releaseInterface(open.usbInterface) }
        open.connection.close()
    }

    override fun shutdown() {
        ports.keys.toList().forEach { port ->
            ports.remove(port)?.let { open ->
                open.running = false
                runCatching { open.connection.releaseInterface(open.usbInterface) }
                open.connection.close()
            }
        }
    }

    private fun readLoop(open: OpenUsbPort) {
        // One buffer, a max packet but at least 64 bytes, is reused for every read.
        val buffer = ByteArray(open.input.maxPacketSize.coerceAtLeast(64))
        while (open.running) {
            val read = open.connection.bulkTransfer(open.input, buffer, buffer.size, TIMEOUT_MS)
            if (read > 0) {
                // copyOf gives each frame its own bytes, since the next read refills the buffer.
                _frames.tryEmit(SerialFrame(open.port, buffer.copyOf(read)))
            } else if (read < 0 && open.running && usbManager?.deviceList?.values?.none { USB_PREFIX + it.deviceName == open.port || it.deviceName == open.port } == true) {
                // The device is gone: the port is dropped and the controller is told.
                ports.remove(open.port, open)
                open.running = false
                runCatching { open.connection.close() }
                BoardLog.w(TAG, "USB serial device detached: ${open.port}")
                _events.tryEmit(SerialTransportEvent.Disconnected(open.port, "USB串口已断开"))
            }
        }
    }

    /** The first interface with a bulk IN and a bulk OUT endpoint, with those endpoints. */
    private fun serialInterfaceOf(device: UsbDevice): Pair<UsbInterface, Pair<UsbEndpoint, UsbEndpoint>>? {
        // Interfaces are scanned in order and the first with both bulk directions wins; within one
        // interface the last bulk endpoint of each direction is kept.
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            var input: UsbEndpoint? = null
            var output: UsbEndpoint? = null
            for (e in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(e)
                if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                if (endpoint.direction == UsbConstants.USB_DIR_IN) input = endpoint else output = endpoint
            }
            if (input != null && output != null) return usbInterface to (input to output)
        }
        return null
    }

    private companion object {
        const val TAG = "UsbSerialTransport"
        const val USB_PREFIX = "usb://"
        const val TIMEOUT_MS = 200
        const val OPEN_IN_USE = -2
        const val OPEN_NO_DEVICE = -4
        const val OPEN_NO_PERMISSION = -5
    }
}

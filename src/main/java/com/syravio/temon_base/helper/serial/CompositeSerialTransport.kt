/*
 * Presents one serial transport built from two, a UART transport and a USB host transport. Frames
 * and events from both are merged into single flows, and UART events are included only when that
 * transport is a ManagedSerialTransport. Each port-based call is routed by
 * SerialPortRouting.isUsbPort, so a USB-style name goes to the USB side and anything else to UART;
 * a port must therefore be named the same way across open, send and close. Shutdown stops both
 * sides.
 */
package com.syravio.temon_base.helper.serial

import android.content.Context
import com.syravio.temon_mainboard.api.ManagedSerialTransport
import com.syravio.temon_mainboard.api.SerialFrame
import com.syravio.temon_mainboard.api.SerialTransport
import com.syravio.temon_mainboard.api.SerialTransportEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.merge

class CompositeSerialTransport(
    context: Context,
    private val uart: SerialTransport = EasySerialTransport(),
    private val usb: UsbSerialTransport = UsbSerialTransport(context),
) : ManagedSerialTransport {

    override val frames: Flow<SerialFrame> = merge(uart.frames, usb.frames)
    override val events: Flow<SerialTransportEvent> = merge(
        (uart as? ManagedSerialTransport)?.events ?: emptyFlow(),
        usb.events,
    )

    /**
     * A port listed by both sides appears once.
     */
    override fun availablePorts(): List<String> =
        (uart.availablePorts() + usb.availablePorts()).distinct()

    override suspend fun open(port: String, baudRate: Int, sendIntervalMs: Long): Int {
        return if (SerialPortRouting.isUsbPort(port)) {
            usb.open(port, baudRate, sendIntervalMs)
        } else {
            uart.open(port, baudRate, sendIntervalMs)
        }
    }

    override suspend fun send(port: String, bytes: ByteArray): Boolean {
        return if (SerialPortRouting.isUsbPort(port)) {
            usb.send(port, bytes)
        } else {
            uart.send(port, bytes)
        }
    }

    override suspend fun close(port: String) {
        if (SerialPortRouting.isUsbPort(port)) {
            usb.close(port)
        } else {
            uart.close(port)
        }
    }

    override fun shutdown() {
        (uart as? ManagedSerialTransport)?.shutdown()
        usb.shutdown()
    }
}

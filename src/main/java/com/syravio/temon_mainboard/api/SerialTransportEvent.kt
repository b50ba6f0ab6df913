/*
 * Lifecycle events, where Disconnected carries the port and an optional reason.
 */
package com.syravio.temon_mainboard.api

/** Transport lifecycle events. */
sealed class SerialTransportEvent {
    data class Disconnected(val port: String, val reason: String? = null) : SerialTransportEvent()
}

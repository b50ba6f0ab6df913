package com.syravio.temon_mainboard.api

import unnamed.at
import unnamed.dt

/**
 * Both members have defaults, so implementers override only what they support.
 */
interface ManagedSerialTransport : SerialTransport {
    val events: at<SerialTransportEvent>
        get() = dt.f()

    /**
     * Default does nothing; transports holding resources should override it.
     */
    fun shutdown() = Unit
}

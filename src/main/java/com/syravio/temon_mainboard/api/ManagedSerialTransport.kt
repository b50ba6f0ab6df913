/*
 * Adds events and shutdown to SerialTransport; by default events emits nothing and shutdown does
 * nothing.
 */
package com.syravio.temon_mainboard.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

interface ManagedSerialTransport : SerialTransport {
    val events: Flow<SerialTransportEvent>
        get() = emptyFlow()

    fun shutdown() = Unit
}

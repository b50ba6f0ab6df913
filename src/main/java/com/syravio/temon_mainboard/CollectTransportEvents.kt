/*
 * Forwards every event from the managed transport to the controller, suspending while the event
 * flow runs.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.ManagedSerialTransport

internal suspend fun MainBoardController.collectTransportEvents(managed: ManagedSerialTransport) {
    managed.events.collect(TransportEventCollector(this@collectTransportEvents))
}

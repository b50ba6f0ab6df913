/*
 * Passes each emitted transport event straight to the controller's handleTransportEvent, so events
 * are handled one at a time in the order the flow emits them.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.SerialTransportEvent
import kotlinx.coroutines.flow.FlowCollector

internal class TransportEventCollector(
    private val controller: MainBoardController,
) : FlowCollector<SerialTransportEvent> {
    override suspend fun emit(value: SerialTransportEvent) {
        controller.handleTransportEvent(value)
    }
}

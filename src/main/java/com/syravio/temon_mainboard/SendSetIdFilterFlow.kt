/*
 * Limits a frame flow to one port. Each collect subscribes to source once, and SendSetIdFilter
 * drops frames from other ports before the collector sees them.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.SerialFrame
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SendSetIdFilterFlow(
    private val source: Flow<SerialFrame>,
    private val port: String,
) : Flow<SerialFrame> {
    override suspend fun collect(collector: FlowCollector<SerialFrame>) {
        source.collect(SendSetIdFilter<SerialFrame>(collector, port))
    }
}

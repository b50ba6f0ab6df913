/*
 * Collector wrapper that forwards values whose SerialFrame port equals port downstream and drops
 * all others.
 */
package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.api.SerialFrame
import kotlinx.coroutines.flow.FlowCollector

internal class SendSetIdFilter<T>(
    private val collector: FlowCollector<T>,
    private val port: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if ((value as SerialFrame).port == port) {
            collector.emit(value)
        }
    }
}

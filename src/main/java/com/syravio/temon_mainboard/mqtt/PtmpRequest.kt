/*
 * Wraps a decoded PTMP message config and exposes its fields through getters that read that config
 * directly. Equality and copying therefore depend on the config alone, and payload returns the
 * same object the config holds.
 */
package com.syravio.temon_mainboard.mqtt

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.core.BoardCapability
import com.syravio.temon_mainboard.core.ControlOperation

data class PtmpRequest(val config: BoardMessageConfig) {
    val source: EnvironmentSource get() = config.source
    val driverId: String? get() = config.driverId
    val kind: PtmpKind get() = config.kind
    val capability: BoardCapability? get() = config.capability
    val operation: ControlOperation get() = config.operation
    val payload: JsonObject get() = config.payload
}

/*
 * Data holder for one board message's routing fields and JSON payload.
 */
package com.syravio.temon_mainboard.mqtt

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.core.BoardCapability
import com.syravio.temon_mainboard.core.ControlOperation

/**
 * driverId and capability may be null; generated equality compares all six fields.
 */
data class BoardMessageConfig(
    val source    : EnvironmentSource,
    val driverId  : String?,
    val kind      : PtmpKind,
    val capability: BoardCapability?,
    val operation : ControlOperation,
    val payload   : JsonObject,
)

/*
 * Outcome of applying one BoardCapability: a state and required message, plus optional error code,
 * persistence flag and payload.
 */
package com.syravio.temon_mainboard.api

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.core.BoardCapability

data class CapabilityApplyResult(
    val capability: BoardCapability,
    val state: ApplyState,
    val errorCode: String? = null,
    val message: String,
    val persisted: Boolean = false,
    val payload: JsonObject? = null
)

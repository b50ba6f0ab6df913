/*
 * Holds three optional Gson JSON payloads, one per BoardCapability. payload and withPayload
 * deep-copy on the way out and on the way in, so later edits to a returned or passed object do not
 * reach the stored config.
 */
package com.syravio.temon_mainboard.core

import com.google.gson.JsonObject

data class EnvironmentConfig(
    val basic: JsonObject? = null,
    val thermostat: JsonObject? = null,
    val light: JsonObject? = null,
) {
    // Builds a config holding deep copies of every payload.
    private fun newConfig(basic: JsonObject?, thermostat: JsonObject?, light: JsonObject?): EnvironmentConfig {
        // Every payload is deep-copied, including the slots that were not replaced.
        return EnvironmentConfig(basic?.deepCopy(), thermostat?.deepCopy(), light?.deepCopy())
    }

    fun payload(capability: BoardCapability): JsonObject? {
        return when (capability) {
            BoardCapability.BASIC_CONTROL -> basic
            BoardCapability.THERMOSTAT -> thermostat
            BoardCapability.LIGHT -> light
        }?.deepCopy()
    }

    /**
     * Returns a new config with one slot replaced, leaving this instance unchanged. A null payload
     * clears that slot.
     */
    fun withPayload(capability: BoardCapability, payload: JsonObject?): EnvironmentConfig {
        val value = payload?.deepCopy()
        return when (capability) {
            BoardCapability.BASIC_CONTROL -> newConfig(value, thermostat, light)
            BoardCapability.THERMOSTAT -> newConfig(basic, value, light)
            BoardCapability.LIGHT -> newConfig(basic, thermostat, value)
        }
    }
}

/*
 * Holds one cabinet's thermostat and humidity settings as a mutable, serializable value, with
 * sanitized returning a clamped copy.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

/** Thermostat settings for a cabinet. */
data class CabinetThermostatConfig(
    var address: Int = 1,
    var enabled: Boolean = false,
    var mode: ThermostatMode = ThermostatMode.NORMAL,
    var targetTemp: Int = DEFAULT_TARGET_TEMP,
    var hysteresisTemp: Int = DEFAULT_HYSTERESIS_TEMP,
    var windows: List<ControlWindow> = emptyList(),
    var humidityControlEnabled: Boolean = false,
    var humidityThreshold: Int = DEFAULT_HUMIDITY_THRESHOLD
) : Serializable {
    fun sanitized(
        maxAddress: Int = 3,
        targetTempRange: IntRange = -50..99
    ): CabinetThermostatConfig {
        // For example, address 5 with maxAddress 3 becomes 3, and a maxAddress of 0 is raised to
        // 1. A targetTemp of 120 becomes 99, hysteresis is held to 0..20 and humidity to 0..100.
        return copy(
            address = address.coerceIn(1, maxAddress.coerceAtLeast(1)),
            targetTemp = targetTemp.coerceIn(targetTempRange),
            hysteresisTemp = hysteresisTemp.coerceIn(0, 20),
            windows = windows.missingAsEmpty().map { it.sanitized() },
            humidityThreshold = humidityThreshold.coerceIn(0, 100)
        )
    }

    companion object {
        const val DEFAULT_TARGET_TEMP = 4
        const val DEFAULT_HYSTERESIS_TEMP = 4
        const val DEFAULT_HUMIDITY_THRESHOLD = 60
    }
}

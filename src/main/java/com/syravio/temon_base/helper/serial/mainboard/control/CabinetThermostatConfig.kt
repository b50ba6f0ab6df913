/*
 * Holds one cabinet's thermostat settings as a serializable data class. sanitized() returns a
 * range-clamped copy and sanitizes each control window along the way.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

import java.io.Serializable

data class CabinetThermostatConfig(
    var address: Int = 1,
    var enabled: Boolean = false,
    var mode: ThermostatMode = ThermostatMode.NORMAL,
    var targetTemp: Int = DEFAULT_TARGET_TEMP,
    var hysteresisTemp: Int = DEFAULT_HYSTERESIS_TEMP,
    var windows: List<ControlWindow> = listOf(ControlWindow.allDay()),
    var humidityControlEnabled: Boolean = false,
    var humidityThreshold: Int = DEFAULT_HUMIDITY_THRESHOLD
) : Serializable {
    /**
     * Returns a copy with each numeric field clamped, while enabled, mode and
     * humidityControlEnabled pass through unchanged; with the default maxAddress of 3, an address
     * of 7 becomes 3 and 0 becomes 1.
     */
    fun sanitized(maxAddress: Int = 3): CabinetThermostatConfig {
        // A maxAddress below 1 is raised to 1, so coerceIn always gets a non-empty range.
        val maxAddr = maxAddress.coerceAtLeast(1)
        return copy(
            address = address.coerceIn(1, maxAddr),
            targetTemp = targetTemp.coerceIn(TEMP_RANGE),
            hysteresisTemp = hysteresisTemp.coerceIn(0, 20),
            windows = windows.map { it.sanitized() }.ifEmpty { listOf(ControlWindow.allDay()) },
            humidityThreshold = humidityThreshold.coerceIn(HUMIDITY_RANGE)
        )
    }

    companion object {
        const val DEFAULT_TARGET_TEMP = 4
        const val DEFAULT_HYSTERESIS_TEMP = 4
        const val DEFAULT_HUMIDITY_THRESHOLD = 60
        val TEMP_RANGE = -50..99
        val HUMIDITY_RANGE = 0..100
    }
}

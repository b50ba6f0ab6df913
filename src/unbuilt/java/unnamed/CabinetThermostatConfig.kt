/*
 * Holds one cabinet's thermostat and humidity settings as a serializable value, and sanitized
 * produces a copy with its values clamped.
 */
package unnamed

import java.io.Serializable

/**
 * Persistent configuration of a single cabinet's (Thermostat/Humidistat) internal control logic.
 */
data class CabinetThermostatConfig(
    val address: Int = 1,
    val enabled: Boolean = false,
    val mode: ClimateMode = ClimateMode.NORMAL,
    val targetTemp: Int = DEFAULT_TARGET_TEMP,
    val hysteresisTemp: Int = DEFAULT_HYSTERESIS_TEMP,
    val windows: List<WindowConfig> = listOf(WindowConfig.defaultWindow()),
    val humidityControlEnabled: Boolean = false,
    val humidityThreshold: Int = DEFAULT_HUMIDITY_THRESHOLD,
) : Serializable {
    /**
     * Returns a sanitized copy with values clamped to safe ranges.
     */
    fun sanitized(maxAddress: Int = 3): CabinetThermostatConfig {
        // Only the numeric fields and windows change. For example, address 5 with the default
        // maxAddress 3 becomes 3, a maxAddress of 0 is raised to 1 so the range is 1..1, and an
        // empty window list becomes one default window.
        return copy(
            address = address.coerceIn(1, maxAddress.coerceAtLeast(1)),
            targetTemp = targetTemp.coerceIn(-50, 99),
            hysteresisTemp = hysteresisTemp.coerceIn(0, 20),
            windows = windows.map { it.sanitized() }.ifEmpty { listOf(WindowConfig.defaultWindow()) },
            humidityThreshold = humidityThreshold.coerceIn(0, 100),
        )
    }

    companion object {
        const val DEFAULT_TARGET_TEMP = 4
        const val DEFAULT_HYSTERESIS_TEMP = 4
        const val DEFAULT_HUMIDITY_THRESHOLD = 60
    }
}

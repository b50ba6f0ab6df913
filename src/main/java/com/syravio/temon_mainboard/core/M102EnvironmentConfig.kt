/*
 * Holds the environment settings for the board: thermostat groups, the light mode and the
 * compressor delay flag. defaults() builds a starting configuration for one to three cabinets.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

data class M102EnvironmentConfig(
    var thermostatControl: M102ThermostatControl = M102ThermostatControl(),
    var lightControl: M102LightControl = M102LightControl(),
    var compressorDelayEnabled: Boolean = true,
) : Serializable {
    companion object {
        fun defaults(cabinetCount: Int = 1): M102EnvironmentConfig {
            // Out-of-range counts are clamped, so 0 gives one cabinet and 5 gives three.
            val safeCabinetCount = cabinetCount.coerceIn(1, 3)
            val cabinets = (1..safeCabinetCount).map { cabinetCode ->
                M102CabinetConfig(address = cabinetCode)
            }
            // Every default has three thermostat groups with only group 1 enabled. Each group gets
            // its own copy() of every cabinet entry rather than sharing the same list items.
            return M102EnvironmentConfig(
                thermostatControl = M102ThermostatControl(
                    groups = (1..3).map { groupCode ->
                        M102ThermostatGroup(
                            index = groupCode,
                            enabled = groupCode == 1,
                            // Whole day: minute 0 to minute 1439
                            window = M102ControlWindow(0, 1439),
                            cabinets = cabinets.map { it.copy() },
                        )
                    }
                ),
                lightControl = M102LightControl(
                    mode = LightControlMode.ALWAYS_ON,
                ),
                compressorDelayEnabled = true
            )
        }
    }
}

/*
 * Holds one humidity reading for a cabinet address, with a success flag, and clamps both address
 * and humidity into their valid ranges.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

import java.io.Serializable

data class HumidityReport(
    val address: Int,
    val humidity: Int,
    val success: Boolean = true
) : Serializable {
    fun sanitized(maxAddress: Int = 3): HumidityReport {
        return copy(
            address = address.coerceIn(1, maxAddress.coerceAtLeast(1)),
            humidity = humidity.coerceIn(CabinetThermostatConfig.HUMIDITY_RANGE)
        )
    }
}

/*
 * Holds one cabinet's address, thermostat mode, target temperature and humidity-control settings
 * as mutable serializable fields, with default values taken from the companion constants.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

data class M102CabinetConfig(
    var address: Int = 1,
    var mode: ThermostatMode = ThermostatMode.NORMAL,
    var targetTemp: Int = DEFAULT_TARGET_TEMP,
    var humidityControlEnabled: Boolean = false,
    var humidityThreshold: Int = DEFAULT_HUMIDITY_THRESHOLD,
) : Serializable {
    companion object {
        const val DEFAULT_TARGET_TEMP = 4
        const val DEFAULT_HUMIDITY_THRESHOLD = 60
    }
}

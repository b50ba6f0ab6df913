/*
 * Thermostat operating modes: normal, cooling, heating, or disabled.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

enum class ThermostatMode {
    NORMAL,
    COOLING,
    HEATING,
    DISABLED
}

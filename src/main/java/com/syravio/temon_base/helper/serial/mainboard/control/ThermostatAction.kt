/*
 * Actions a thermostat step can request: nothing, cool, heat, or finish.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

enum class ThermostatAction {
    NONE,
    COOLING,
    HEATING,
    FINISH
}

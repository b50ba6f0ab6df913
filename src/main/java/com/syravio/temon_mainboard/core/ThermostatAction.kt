/*
 * Enumerates four thermostat action values, from NONE through FINISH.
 */
package com.syravio.temon_mainboard.core

enum class ThermostatAction {
    NONE,
    COOLING,
    HEATING,
    FINISH
}

/*
 * Decides whether a thermostat should heat, cool, finish or do nothing, based on the minute of day
 * and the configured time windows. thermostat sanitizes its config, then acts only when enabled
 * and inside a window. Otherwise it returns FINISH.
 */
package com.syravio.temon_mainboard.core

object EnvironmentPolicies {
    // No windows means always active.
    fun active(minute: Int, windows: List<ControlWindow>): Boolean {
        return windows.isEmpty() || windows.any { inWindow(minute, it.sanitized()) }
    }

    fun inWindow(minute: Int, window: ControlWindow): Boolean {
        val start = window.startMinuteOfDay
        val end = window.endMinuteOfDay
        // An equal start and end counts as the whole day.
        if (start == end) return true
        // A window whose start is after its end wraps past midnight.
        return if (start < end) minute in start until end
        else minute >= start || minute < end
    }

    fun thermostat(config: CabinetThermostatConfig, actualTemp: Int, minute: Int): ThermostatAction {
        val sanitized = config.sanitized()
        if (sanitized.enabled && active(minute, sanitized.windows)) {
            return when (sanitized.mode) {
                ThermostatMode.COOLING -> when {
                    // With target 5 and hysteresis 2, a temperature of 7 or more cools, 5 or less
                    // finishes, and 6 returns NONE.
                    actualTemp >= sanitized.targetTemp + sanitized.hysteresisTemp -> ThermostatAction.COOLING
                    actualTemp <= sanitized.targetTemp -> ThermostatAction.FINISH
                    else -> ThermostatAction.NONE
                }

                ThermostatMode.HEATING -> when {
                    // With target 30 and hysteresis 2, a temperature of 28 or less heats, above 30
                    // finishes, and 29 or 30 returns NONE.
                    actualTemp <= sanitized.targetTemp - sanitized.hysteresisTemp -> ThermostatAction.HEATING
                    actualTemp > sanitized.targetTemp -> ThermostatAction.FINISH
                    else -> ThermostatAction.NONE
                }

                ThermostatMode.NORMAL, ThermostatMode.DISABLED -> ThermostatAction.FINISH
            }
        }
        // Reached when the config is disabled or the minute is outside every window.
        return ThermostatAction.FINISH
    }
}

/*
 * Decides a heating or cooling phase from a thermostat config, the current temperature and a
 * minute checked against the schedule windows.
 */
package unnamed

object ScheduleEvaluator {

    fun isInAnyWindow(minute: Int, windows: List<ScheduleWindow>): Boolean =
        windows.any { isInWindow(minute, it.window()) }

    fun isInWindow(minute: Int, window: ScheduleWindow): Boolean {
        // Equal start and end mean the window covers every minute.
        if (window.startMinute() == window.endMinute()) {
            return true
        }

        // When start is after end the window wraps around, e.g. 1320 to 360 matches 1400 and 100
        // but not 700; the end is always exclusive.
        return if (window.startMinute() < window.endMinute()) {
            minute in window.startMinute() until window.endMinute()
        } else {
            minute >= window.startMinute() || minute < window.endMinute()
        }
    }

    fun evaluateMode(config: CabinetThermostatConfig, actualTemp: Int, minute: Int): ThermalPhase {
        // Only the sanitized config is used for every decision below.
        val normalized = config.sanitized()
        // When disabled or outside every window the phase is FINISH, whatever the temperature.
        if (!normalized.enabled || !isInAnyWindow(minute, normalized.windows)) {
            return ThermalPhase.FINISH
        }

        return when (normalized.mode) {
            ClimateMode.COOLING -> {
                when {
                    // Cooling starts at target plus hysteresis and finishes at target; e.g. target
                    // 5, hysteresis 2: 7 cools, 5 finishes, 6 gives NONE.
                    actualTemp >= normalized.targetTemp + normalized.hysteresisTemp -> ThermalPhase.COOLING
                    actualTemp <= normalized.targetTemp -> ThermalPhase.FINISH
                    else -> ThermalPhase.NONE
                }
            }

            ClimateMode.HEATING -> {
                when {
                    // Heating finishes only above target, so with target 20 and hysteresis 2, 18
                    // heats, 21 finishes and 20 gives NONE.
                    actualTemp <= normalized.targetTemp - normalized.hysteresisTemp -> ThermalPhase.HEATING
                    actualTemp > normalized.targetTemp -> ThermalPhase.FINISH
                    else -> ThermalPhase.NONE
                }
            }

            ClimateMode.NORMAL,
            ClimateMode.DISABLED -> ThermalPhase.FINISH
        }
    }
}

/*
 * Maps a cabinet thermostat config, the actual temperature and a calendar time to one
 * ThermostatAction, without touching the serial port. evaluate sanitizes the config first. It
 * returns FINISH when the config is disabled, when the time falls outside every schedule window,
 * or when the mode is NORMAL or DISABLED. Otherwise it hands off to a hysteresis check for cooling
 * or heating.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

import java.util.Calendar

/**
 * 纯策略：根据温控配置、当前时间、实际温度输出期望动作。不会访问串口。
 */
object ThermostatPolicy {

    fun evaluate(
        config: CabinetThermostatConfig,
        actualTemp: Int,
        calendar: Calendar = Calendar.getInstance(),
    ): ThermostatAction {
        val cfg = config.sanitized()
        if (!cfg.enabled) return ThermostatAction.FINISH
        if (!ScheduleEvaluator.isInAnyWindow(calendar.minuteOfDay(), cfg.windows)) return ThermostatAction.FINISH

        return when (cfg.mode) {
            ThermostatMode.NORMAL, ThermostatMode.DISABLED -> ThermostatAction.FINISH
            ThermostatMode.COOLING -> coolingAction(cfg, actualTemp)
            ThermostatMode.HEATING -> heatingAction(cfg, actualTemp)
        }
    }

    private fun coolingAction(config: CabinetThermostatConfig, actualTemp: Int): ThermostatAction {
        return when {
            // With target 5 and hysteresis 2, a reading of 7 or more gives COOLING, 5 or less
            // gives FINISH, and 6 gives NONE.
            actualTemp >= config.targetTemp + config.hysteresisTemp -> ThermostatAction.COOLING
            actualTemp <= config.targetTemp -> ThermostatAction.FINISH
            else -> ThermostatAction.NONE
        }
    }

    private fun heatingAction(config: CabinetThermostatConfig, actualTemp: Int): ThermostatAction {
        return when {
            actualTemp <= config.targetTemp - config.hysteresisTemp -> ThermostatAction.HEATING
            // Heating finishes only strictly above the target, while cooling already finishes at
            // the target itself.
            actualTemp > config.targetTemp -> ThermostatAction.FINISH
            else -> ThermostatAction.NONE
        }
    }
}

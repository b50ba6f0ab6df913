/*
 * Decides whether the cabinet light should be on. The config is sanitized first, the two fixed
 * modes answer directly, and SCHEDULED checks the calendar's minute of day against the windows.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

import java.util.Calendar

object LightControlPolicy {
    fun shouldOpen(
        config: LightControlConfig,
        calendar: Calendar = Calendar.getInstance()
    ): Boolean {
        val safeConfig = config.sanitized()
        return when (safeConfig.mode) {
            LightControlMode.ALWAYS_OFF -> false
            LightControlMode.ALWAYS_ON -> true
            LightControlMode.SCHEDULED -> ScheduleEvaluator.isInAnyWindow(
                calendar.minuteOfDay(),
                safeConfig.windows
            )
        }
    }
}

/*
 * Describes a daily time window by its start and end minute of the day. sanitized() clamps both to
 * 0..1439, so 1500 becomes 1439.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

import java.io.Serializable

data class ControlWindow(
    var startMinuteOfDay: Int = 0,
    var endMinuteOfDay: Int = 0
) : Serializable {
    fun sanitized(): ControlWindow = copy(
        startMinuteOfDay = startMinuteOfDay.coerceIn(0, MINUTES_PER_DAY - 1),
        endMinuteOfDay = endMinuteOfDay.coerceIn(0, MINUTES_PER_DAY - 1)
    )

    companion object {
        const val MINUTES_PER_DAY = 24 * 60

        fun allDay(): ControlWindow = ControlWindow(
            startMinuteOfDay = 0,
            endMinuteOfDay = 0
        )
    }
}

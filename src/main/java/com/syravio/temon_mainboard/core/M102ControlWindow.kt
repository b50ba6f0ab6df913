/*
 * Models a daily span as start and end minutes, tests whether a minute falls inside it, and clamps
 * both ends on request.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

data class M102ControlWindow(
    var startMinuteOfDay: Int = 0,
    var endMinuteOfDay: Int = 0,
) : Serializable {
    // Equal start and end cover the whole day; an end before the start wraps past midnight.
    fun contains(minute: Int): Boolean {
        val start = startMinuteOfDay
        val end = endMinuteOfDay
        // For start 1320 and end 360 the else branch applies, so 1400 and 100 are inside but 720
        // is not.
        return when {
            start == end -> true
            // Half-open range: with start 480 and end 1020, minute 480 is inside but 1020 is not.
            start < end -> minute >= start && minute < end
            else -> minute >= start || minute < end
        }
    }

    /**
     * Each end is clamped to 0..1439 on its own, so -5 becomes 0 and 2000 becomes 1439.
     */
    fun sanitized(): M102ControlWindow {
        return M102ControlWindow(
            startMinuteOfDay = startMinuteOfDay.coerceIn(0, MINUTES_PER_DAY - 1),
            endMinuteOfDay = endMinuteOfDay.coerceIn(0, MINUTES_PER_DAY - 1),
        )
    }

    companion object {
        const val MINUTES_PER_DAY = 24 * 60

        fun allDay(): M102ControlWindow = M102ControlWindow()
    }
}

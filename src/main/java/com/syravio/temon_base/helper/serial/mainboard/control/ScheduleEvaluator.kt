package com.syravio.temon_base.helper.serial.mainboard.control

object ScheduleEvaluator {
    fun isInAnyWindow(minuteOfDay: Int, windows: List<ControlWindow>): Boolean {
        if (windows.isEmpty()) return false
        // A minute outside 0..1439 is clamped, so -5 is treated as 0.
        val now = minuteOfDay.coerceIn(0, 23 * 60 + 59)
        return windows.any { window -> isInWindow(now, window.sanitized()) }
    }

    // A window with equal start and end covers the whole day; start after end wraps past midnight.
    fun isInWindow(minuteOfDay: Int, window: ControlWindow): Boolean {
        val start = window.startMinuteOfDay
        val end = window.endMinuteOfDay
        return when {
            start == end -> true
            // The end minute is exclusive. 480–1080 (08:00–18:00) includes 1079 but not 1080.
            start < end -> minuteOfDay >= start && minuteOfDay < end
            else -> minuteOfDay >= start || minuteOfDay < end
        }
    }
}

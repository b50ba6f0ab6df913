/*
 * A serializable start and end minute pair with a clamping copy.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

/**
 * 单日时间窗，存的是"从 0 点起的分钟数"（0..1439）。
 */
data class ControlWindow(
    var startMinuteOfDay: Int = 0,
    var endMinuteOfDay: Int = 0,
) : Serializable {
    /**
     * Returns a new window with both ends clamped to 0..1439, so 1500 becomes 1439 and -5 becomes
     * 0; this instance is unchanged.
     */
    fun sanitized(): ControlWindow {
        val s = startMinuteOfDay.coerceIn(0, MINUTES_PER_DAY - 1)
        val e = endMinuteOfDay.coerceIn(0, MINUTES_PER_DAY - 1)
        return ControlWindow(s, e)
    }

    companion object {
        /** 一天有多少分钟（0..1439）。 */
        const val MINUTES_PER_DAY = 24 * 60

        /** 全天窗口。 */
        fun allDay(): ControlWindow = ControlWindow(0, 0)
    }
}

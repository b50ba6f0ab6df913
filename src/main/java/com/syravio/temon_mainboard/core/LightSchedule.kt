/*
 * Pairs an enabled flag, false by default, with a window from ControlWindow.allDay, and sanitized
 * returns a new schedule whose window has been cleaned.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

data class LightSchedule(
    var enabled: Boolean = false,
    var window: ControlWindow = ControlWindow.allDay(),
) : Serializable {
    fun sanitized(): LightSchedule {
        return LightSchedule(
            enabled = enabled,
            window = window.missingAsUnrestricted().sanitized(),
        )
    }
}

/*
 * Holds one light schedule, disabled by default with an allDay() window.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

data class M102LightSchedule(
    var enabled: Boolean = false,
    var window: M102ControlWindow = M102ControlWindow.allDay(),
) : Serializable

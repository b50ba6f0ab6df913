/*
 * Holds the light mode and a list of timed schedules, which is empty by default.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

data class M102LightControl(
    var mode: LightControlMode = LightControlMode.ALWAYS_ON,
    var schedules: List<M102LightSchedule> = emptyList(),
) : Serializable

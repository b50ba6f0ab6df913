/*
 * Stores a light mode with lists of windows, addresses and schedules, and builds a bounded copy
 * through sanitized.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

data class LightControlConfig(
    var mode: LightControlMode = LightControlMode.ALWAYS_ON,
    var windows: List<ControlWindow> = emptyList(),
    var addresses: List<Int> = listOf(1),
    var schedules: List<LightSchedule> = emptyList(),
) : Serializable {
    /**
     * Addresses outside 1..maxAddress are dropped and repeats keep only the first one, so [1, 5,
     * 1, 2] with max 3 gives [1, 2]; a max of 0 still allows 1.
     */
    fun sanitized(maxAddress: Int = 3): LightControlConfig {
        return LightControlConfig(
            mode = mode,
            windows = windows.missingAsEmpty().map { it.sanitized() }.take(3),
            addresses = addresses.missingAsEmpty().filter { it in 1..maxAddress.coerceAtLeast(1) }.distinct(),
            schedules = schedules.missingAsEmpty().map { it.sanitized() }.take(3),
        )
    }
}

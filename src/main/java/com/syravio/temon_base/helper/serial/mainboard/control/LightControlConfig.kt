/*
 * Stores the light mode, its schedule windows and the target cabinet addresses, and yields a
 * sanitized copy.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

import java.io.Serializable

data class LightControlConfig(
    var mode: LightControlMode = LightControlMode.ALWAYS_ON,
    var windows: List<ControlWindow> = emptyList(),
    var addresses: List<Int> = listOf(1)
) : Serializable {
    fun sanitized(maxAddress: Int = 3): LightControlConfig {
        return copy(
            windows = windows.map { it.sanitized() },
            addresses = addresses
                .filter { it in 1..maxAddress }
                .distinct()
                .ifEmpty { listOf(1) }
        )
    }
}

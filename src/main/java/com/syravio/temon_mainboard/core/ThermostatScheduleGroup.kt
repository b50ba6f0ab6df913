/*
 * Describes one time-window control group of cabinet thermostat configs. sanitized normalizes its
 * index, window and cabinet list.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

/**
 * 分时/分轮控制组。
 */
data class ThermostatScheduleGroup(
    var index: Int = 1,
    var enabled: Boolean = true,
    var window: ControlWindow = ControlWindow.allDay(),
    var cabinets: List<CabinetThermostatConfig> = emptyList(),
) : Serializable {

    /**
     * Clamps index to 1..3. Each cabinet is sanitized, and any cabinet whose address falls outside
     * 1..maxAddress is dropped. When addresses repeat, associateBy keeps the last config but
     * leaves it at the position where that address first appeared.
     */
    fun sanitized(
        maxAddress: Int = 3,
        targetTempRange: IntRange = -50..99,
    ): ThermostatScheduleGroup =
        copy(
            index = index.coerceIn(1, MAX_GROUPS),
            window = window.missingAsUnrestricted().sanitized(),
            cabinets = cabinets
                .missingAsEmpty()
                .map { it.sanitized(maxAddress, targetTempRange) }
                .filter { it.address in 1..maxAddress.coerceAtLeast(1) }
                .associateBy { it.address }
                .values
                .toList(),
        )

    companion object {
        const val MAX_GROUPS = 3
    }
}

/*
 * Combines per-cabinet and per-group thermostat settings with a runtime policy; sanitized rebuilds
 * it with sorted, de-duplicated entries, dropping cabinets when groups exist.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

data class ThermostatControlConfig(
    var cabinets: List<CabinetThermostatConfig> = emptyList(),
    var groups: List<ThermostatScheduleGroup> = emptyList(),
    var runtimePolicy: ThermostatRuntimePolicy = ThermostatRuntimePolicy()
) : Serializable {
    fun sanitized(
        maxAddress: Int = 3,
        targetTempRange: IntRange = -50..99
    ): ThermostatControlConfig {
        // A maxAddress below 1 is raised to 1, so 0 still allows address 1.
        val boundedMaxAddress = maxAddress.coerceAtLeast(1)
        // Out-of-range addresses are dropped and, for a repeated address, associateBy keeps the
        // last entry.
        val sanitizedCabinets = cabinets.missingAsEmpty()
            .map { it.sanitized(boundedMaxAddress, targetTempRange) }
            .filter { it.address in 1..boundedMaxAddress }
            .associateBy { it.address }
        // Duplicate indexes collapse to the last group in stable-sorted order, leaving ascending
        // indexes.
        val sanitizedGroups = groups.missingAsEmpty()
            .map { it.sanitized(boundedMaxAddress, targetTempRange) }
            .sortedBy { it.index }
            .associateBy { it.index }
            .values
            .toList()

        // Per-cabinet settings are kept only when no schedule groups are configured
        return ThermostatControlConfig(
            cabinets = if (sanitizedGroups.isEmpty()) sanitizedCabinets.values.sortedBy { it.address } else emptyList(),
            groups = sanitizedGroups,
            runtimePolicy = runtimePolicy.sanitized()
        )
    }
}

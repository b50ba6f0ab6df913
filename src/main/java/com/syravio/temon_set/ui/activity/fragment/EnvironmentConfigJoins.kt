package com.syravio.temon_set.ui.activity.fragment

import com.syravio.temon_mainboard.core.CabinetThermostatConfig
import com.syravio.temon_mainboard.core.LightControlConfig
import com.syravio.temon_mainboard.core.ThermostatControlConfig

// Members RelayEnvironmentFragment calls on the environment types. They live on the older
// duplicates of these classes (src/unbuilt/java/unnamed/ThermostatControlConfig.kt and
// LightControlConfig.kt); joined here onto the built com.syravio.temon_mainboard.core types.

/**
 * Returns one cabinet per address from 1 to maxAddress; a maxAddress below 1 is treated as 1.
 */
internal fun ThermostatControlConfig.fillCabinetRange(maxAddress: Int): ThermostatControlConfig {
    val normalizedMax = maxAddress.coerceAtLeast(1)
    val byAddress = cabinets
        .map { it.sanitized(normalizedMax) }
        .filter { it.address in 1..normalizedMax }
        .associateBy { it.address }
    val full = (1..normalizedMax).map { address ->
        byAddress[address] ?: CabinetThermostatConfig(address = address)
    }
    return copy(
        cabinets = full,
        runtimePolicy = runtimePolicy.sanitized()
    )
}

/**
 * Drops addresses outside 1..maxAddress (at least 1); an empty result falls back to address 1.
 */
internal fun LightControlConfig.clampAddresses(maxAddress: Int): LightControlConfig {
    val clampedAddresses = addresses
        .filter { it in 1..maxAddress.coerceAtLeast(1) }
        .toList()
    return copy(
        windows = windows.map { it.sanitized() },
        addresses = clampedAddresses.ifEmpty { listOf(1) },
    )
}

/*
 * Holds the per-cabinet thermostat settings and the runtime policy. sanitized() rebuilds the
 * config so that it has exactly one cabinet per address from 1 to the max, in order.
 */
package com.syravio.temon_base.helper.serial.mainboard.control

import java.io.Serializable

data class ThermostatControlConfig(
    var cabinets: List<CabinetThermostatConfig> = defaultCabinets(),
    var runtimePolicy: ThermostatRuntimePolicy = ThermostatRuntimePolicy.m102Legacy()
) : Serializable {
    fun sanitized(maxAddress: Int = 3): ThermostatControlConfig {
        val safeMaxAddress = maxAddress.coerceAtLeast(1)
        // If two cabinets share an address, associateBy keeps the last one. Any address still
        // missing after sanitizing and filtering gets a default CabinetThermostatConfig.
        val byAddress = cabinets
            .map { it.sanitized(safeMaxAddress) }
            .filter { it.address in 1..safeMaxAddress }
            .associateBy { it.address }
        return ThermostatControlConfig(
            cabinets = (1..safeMaxAddress).map { address ->
                byAddress[address] ?: CabinetThermostatConfig(address = address)
            },
            runtimePolicy = runtimePolicy.sanitized()
        )
    }

    companion object {
        fun defaultCabinets(maxAddress: Int = 3): List<CabinetThermostatConfig> {
            return (1..maxAddress.coerceAtLeast(1)).map {
                CabinetThermostatConfig(address = it)
            }
        }
    }
}

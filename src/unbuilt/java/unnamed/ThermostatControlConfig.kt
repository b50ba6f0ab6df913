/*
 * Serializable thermostat settings that hold per-cabinet configs and a runtime policy.
 * fillCabinetRange returns a copy with exactly one cabinet for each address from 1 to the maximum,
 * plus a coerced policy.
 */
package unnamed

import java.io.Serializable

data class ThermostatControlConfig(
    var cabinets: List<CabinetThermostatConfig> = emptyList(),
    var runtimePolicy: ThermostatRuntimePolicy = ThermostatRuntimePolicy()
) : Serializable {
    fun fillCabinetRange(maxAddress: Int): ThermostatControlConfig {
        // A zero or negative maximum becomes 1. For duplicate addresses, associateBy keeps the
        // last entry: with maximum 3 and cabinets at 2, 2 and 5, the second 2 is kept, 5 is
        // dropped, and 1 and 3 get defaults.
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
            runtimePolicy = runtimePolicy.coerceToValidRange()
        )
    }
}

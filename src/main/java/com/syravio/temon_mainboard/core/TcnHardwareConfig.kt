/*
 * Stores a ship-check flag and cabinet slot capacities; parseCabinetCapacities turns text into
 * capacities that pass isValid, returning null otherwise, and sanitized returns a copy with its
 * own list.
 */
package com.syravio.temon_mainboard.core

import java.io.Serializable

data class TcnHardwareConfig(
    var shipCheck: Boolean = false,
    var cabinetCapacities: List<Int> = emptyList()
) : Serializable {
    constructor(shipCheck: Boolean) : this(shipCheck, emptyList())

    /**
     * Builds a new instance whose capacities are a fresh copy, not the source list.
     */
    fun copy(shipCheck: Boolean): TcnHardwareConfig {
        return TcnHardwareConfig(shipCheck, cabinetCapacities.toList())
    }

    val isValid: Boolean
        get() {
            if (cabinetCapacities.size > MAX_CABINET_GROUPS) {
                return false
            }
            // Example: [99, 99] passes, while [0] or eleven entries fail; ten cabinets of 99 reach
            // exactly 990.
            return cabinetCapacities.all { it in 1..MAX_SLOTS_PER_CABINET } &&
                cabinetCapacities.sum() <= MAX_GLOBAL_SLOTS
        }

    fun sanitized(): TcnHardwareConfig {
        return TcnHardwareConfig(shipCheck, cabinetCapacities.toList())
    }

    companion object {
        const val MAX_CABINET_GROUPS: Int = 10
        const val MAX_SLOTS_PER_CABINET: Int = 99
        const val MAX_GLOBAL_SLOTS: Int = 990

        // Static entry point under the JVM name of a default-argument bridge for copy(shipCheck)
        @JvmStatic
        @JvmName("copy\$default")
        @Suppress("UNUSED_PARAMETER")
        fun copyDefault(source: TcnHardwareConfig, shipCheck: Boolean, mask: Int, unused: Any?): TcnHardwareConfig {
            // Bit 0 of mask set means shipCheck was omitted, so the source's own flag is kept.
            return source.copy(if ((mask and 1) != 0) source.shipCheck else shipCheck)
        }

        fun parseCabinetCapacities(raw: String?): List<Int>? {
            if (raw == null || raw.isBlank()) {
                return emptyList()
            }
            val values = raw.split(',', '\uFF0C')
                .map { token -> token.trim().toIntOrNull() ?: return null }
            return values.takeIf { TcnHardwareConfig(false, it).isValid }
        }

        fun sanitized(config: TcnHardwareConfig?): TcnHardwareConfig {
            return (config ?: TcnHardwareConfig()).sanitized()
        }
    }
}

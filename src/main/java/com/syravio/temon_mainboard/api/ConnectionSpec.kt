/*
 * Holds connection settings and picks the baud rate to use from an optional requested value.
 */
package com.syravio.temon_mainboard.api

data class ConnectionSpec(
    val defaultBaudRate: Int,
    val allowedBaudRates: Set<Int> = emptySet(),
    val passiveDetectionMs: Long = 2_000L,
    val sendIntervalMs: Long = -1L,
    val autoScanBaudRates: Boolean = false,
) {
    /**
     * Example: default 9600 with allowed {9600, 115200} turns 115200 into 115200 and 57600 into
     * null.
     */
    fun resolveBaudRate(requested: Int?): Int? {
        val effective = requested ?: defaultBaudRate
        // A null request falls back to the default, and zero or negative rates are rejected.
        if (effective <= 0) return null
        // With no allowed set, only the default baud rate is accepted.
        return if (if (allowedBaudRates.isEmpty()) effective == defaultBaudRate else allowedBaudRates.contains(effective)) {
            effective
        } else {
            null
        }
    }
}

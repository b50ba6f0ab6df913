/*
 * Carries one serial frame captured during hardware validation, with its profile, baud rate, port,
 * raw hex and parsed kind, and formats them as two display lines.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

data class HardwareValidationSerialReport(
    val profileId: String,
    val displayName: String,
    val baudRate: Int,
    val port: String?,
    val rawHex: String,
    val parsedKind: HardwareValidationParsedKind,
    val summary: String
) {
    fun displayText(): String {
        // A null or blank port is shown as "-".
        val displayPort = port?.takeIf { it.isNotBlank() } ?: "-"
        return "[$displayName/$baudRate][$displayPort] $summary\n$rawHex"
    }
}

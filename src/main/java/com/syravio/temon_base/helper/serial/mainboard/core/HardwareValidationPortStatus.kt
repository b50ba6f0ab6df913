/*
 * Records one port's role, name, baud rate and whether it is configured.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

data class HardwareValidationPortStatus(
    val role: PortRole,
    val port: String?,
    val baudRate: Int,
    val configured: Boolean
)

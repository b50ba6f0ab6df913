/*
 * Mutable serial-port settings with null or zero defaults, implementing BoardSerialSettings.
 */
package com.syravio.temon_mainboard.api

data class BoardSerialConfig(
    override var driverId: String? = null,
    override var displayName: String? = null,
    override var port: String? = null,
    override var baudRate: Int = 0,
    override var encrypted: Boolean = false
) : BoardSerialSettings {
    /**
     * Read-only aliases that always return the current port, baudRate and encrypted values.
     */
    val ck: String? get() = port
    val btl: Int get() = baudRate
    val m102Encrypted: Boolean get() = encrypted
}

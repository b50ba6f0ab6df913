/*
 * Carries the board's serial-port settings, defaulting to 57600 baud, no encryption, and converter
 * mode off.
 */
package com.syravio.temon_mainboard.boards.hyghyg

import com.syravio.temon_mainboard.api.BoardSerialSettings

/**
 * converterMode is read-only, while the five interface properties stay mutable.
 */
data class HyghygSerialSettings(
    override var driverId: String? = null,
    override var displayName: String? = null,
    override var port: String? = null,
    override var baudRate: Int = 57600,
    override var encrypted: Boolean = false,
    val converterMode: Boolean = false,
) : BoardSerialSettings

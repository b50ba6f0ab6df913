/*
 * Serial configuration for the huie board that adds shipTime to the standard fields, with defaults
 * of 115200 baud and 8.
 */
package com.syravio.temon_mainboard.boards.huie

import com.syravio.temon_mainboard.api.BoardSerialSettings

data class HuiESerialSettings(
    override var driverId: String? = null,
    override var displayName: String? = null,
    override var port: String? = null,
    override var baudRate: Int = 115200,
    override var encrypted: Boolean = false,
    val shipTime: Int = 8,
) : BoardSerialSettings

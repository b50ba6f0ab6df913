/*
 * Serial settings for the XjSmart driver, defaulting to 9600 baud with encryption on, and carrying
 * an XjSmartConfig alongside the shared settings fields.
 */
package com.syravio.temon_mainboard.boards.xj_smart

import com.syravio.temon_mainboard.api.BoardSerialSettings

data class XjSmartSerialSettings(
    override var driverId: String? = null,
    override var displayName: String? = null,
    override var port: String? = null,
    override var baudRate: Int = 9600,
    override var encrypted: Boolean = true,
    val config: XjSmartConfig = XjSmartConfig(),
) : BoardSerialSettings

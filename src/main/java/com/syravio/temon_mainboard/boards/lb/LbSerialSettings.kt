/*
 * Serial settings for the LB driver, defaulting to 9600 baud unencrypted, plus an LbConfig for
 * building frames.
 */
package com.syravio.temon_mainboard.boards.lb

import com.syravio.temon_mainboard.api.BoardSerialSettings

data class LbSerialSettings(
    override var driverId: String? = null,
    override var displayName: String? = null,
    override var port: String? = null,
    override var baudRate: Int = 9600,
    override var encrypted: Boolean = false,
    val config: LbConfig = LbConfig(),
) : BoardSerialSettings

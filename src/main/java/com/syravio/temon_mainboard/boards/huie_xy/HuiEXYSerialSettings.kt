package com.syravio.temon_mainboard.boards.huie_xy

import com.syravio.temon_mainboard.api.BoardSerialSettings

/**
 * HuiE-XY 串口参数。
 */
data class HuiEXYSerialSettings(
    override var driverId: String? = null,
    override var displayName: String? = null,
    override var port: String? = null,
    override var baudRate: Int = 9600,
    override var encrypted: Boolean = false,
) : BoardSerialSettings

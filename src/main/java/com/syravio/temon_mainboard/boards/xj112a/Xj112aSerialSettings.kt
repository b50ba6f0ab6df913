package com.syravio.temon_mainboard.boards.xj112a

import com.syravio.temon_mainboard.api.BoardSerialSettings
import com.syravio.temon_mainboard.boards.xj112a.protocol.Xj112aConfig

/** XJ112A 串口设置。 */
data class Xj112aSerialSettings(
    override var driverId: String? = null,
    override var displayName: String? = null,
    override var port: String? = null,
    override var baudRate: Int = 9600,
    override var encrypted: Boolean = false,
    val config: Xj112aConfig = Xj112aConfig(),
) : BoardSerialSettings

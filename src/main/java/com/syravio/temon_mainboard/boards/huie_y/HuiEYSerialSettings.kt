/*
 * Adds the Y axis port and protocol pid to the common serial fields. Defaults are 115200 baud, an
 * empty Y port and pid 1.
 */
package com.syravio.temon_mainboard.boards.huie_y

import com.syravio.temon_mainboard.api.BoardSerialSettings

data class HuiEYSerialSettings(
    override var driverId: String? = null,
    override var displayName: String? = null,
    override var port: String? = null,
    override var baudRate: Int = 115200,
    override var encrypted: Boolean = false,
    val yAxisPort: String = "",
    val pid: Int = 1
) : BoardSerialSettings

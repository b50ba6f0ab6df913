/*
 * Describes an external temperature board's serial link; fromSerial builds it from a possibly null
 * Serial, filling defaults.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

class RemoteExternalTempBoardConfig : Serializable {
    var enabled: Boolean? = null
    var protocol: String? = null
    var port: String? = null
    var baudRate: Int? = null
    var name: String? = null

    companion object {
        const val PROTOCOL_LEGACY_TEMP_BOARD = "LEGACY_TEMP_BOARD"

        fun fromSerial(serial: Serial?): RemoteExternalTempBoardConfig {
            return RemoteExternalTempBoardConfig().apply {
                enabled = serial?.isUse == true
                protocol = PROTOCOL_LEGACY_TEMP_BOARD
                port = serial?.ck
                // A missing or non-positive baud rate falls back to 9600; a missing or blank name
                // falls back to a fixed label.
                baudRate = serial?.btl?.takeIf { it > 0 } ?: 9600
                name = serial?.name?.takeIf { it.isNotBlank() } ?: "温控板"
            }
        }
    }
}

/*
 * Validates and decodes 13-byte status replies. Whitespace is stripped and case unified, then the
 * length, the 020007 header and the trailing CRC are checked before any field is read.
 */
package com.syravio.temon_mainboard.boards.ys_tcn_190828.protocol

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import com.syravio.temon_mainboard.model.ComDataBean

object YS190828Parser {
    // Returns the normalized frame when it is a 13-byte status frame with a matching CRC, else null.
    private fun checkedFrame(hexData: String?): String? {
        val payload = hexData.orEmpty().replace("\\s".toRegex(), "").uppercase()
        // 26 hex digits make 13 bytes; a null input becomes empty and fails here.
        if (payload.length != 26 || !payload.startsWith("020007")) return null
        // The CRC covers the first 11 bytes and is compared in the builder's byte order.
        val crc = CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(payload.dropLast(4)))
        val expected = String.format("%02X%02X", crc[1], crc[0])
        if (expected != payload.takeLast(4)) return null
        return payload
    }

    fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val payload = checkedFrame(hexData) ?: return null
        val bytes = SerialDataUtils.HexToByteArr(payload)
        return ComDataBean.DataStatus().apply {
            // Bytes 6, 7 and 9 carry the state, the detection flag and the board code, each masked
            // to 0..255.
            protocolStateCode = bytes[6].toInt() and 0xFF
            protocolDetectionCode = bytes[7].toInt() and 0xFF
            protocolCode = bytes[9].toInt() and 0xFF
        }
    }

    fun isValidFrame(hexData: String?): Boolean =
        checkedFrame(hexData) != null
}

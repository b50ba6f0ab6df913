/*
 * Validates five-byte replies and reads the status byte from them.
 */
package com.syravio.temon_mainboard.boards.yl.protocol

import com.syravio.temon_mainboard.model.ComDataBean

object YlParser {
    fun isValidFrame(hexData: String?): Boolean = checkedFrame(hexData) != null

    fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val frame = checkedFrame(hexData) ?: return null
        return ComDataBean.DataStatus().apply {
            protocolCode = frame[2]
        }
    }

    private fun checkedFrame(hexData: String?): IntArray? {
        val hex = hexData?.replace("""\s""".toRegex(), "").orEmpty().uppercase()
        // After whitespace is removed, exactly ten hex digits must remain.
        if (hex.length != 10) return null
        val bytes = IntArray(5) { index ->
            hex.substring(index * 2, index * 2 + 2).toInt(16)
        }
        if (bytes[0] != 0xAA) return null
        // Byte 3 must equal the XOR of bytes 1 and 2, or the frame is rejected.
        if ((bytes[1] xor bytes[2]) != bytes[3]) return null
        return bytes
    }
}

/*
 * Checks and decodes frames received from this board. checkedFrame is the one gate: a hex string
 * becomes unsigned byte values only if the header, length, CRLF and XOR checksum all match.
 * isValidFrame, parseSpring and parseChannel each run it before reading any field.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.dida

import com.syravio.temon_base.helper.serial.ComDataBean.DataStatus
import com.syravio.temon_mainboard.codec.SerialDataUtils

/**
 * 滴答底板响应解析器。
 */
object DidaParser {

    private const val DEFAULT_BOARD_MAX_AISLE_COUNT = 100

    fun isValidFrame(hexData: String?): Boolean = checkedFrame(hexData) != null

    fun parseSpring(
        hexData: String?,
        boardMaxAisleCount: Int = DEFAULT_BOARD_MAX_AISLE_COUNT
    ): DataStatus? {
        val bytes = checkedFrame(hexData) ?: return null
        val status = DataStatus().apply { lightResult = 0 }
        when {
            // Frames are told apart by size and command byte together: 23-byte 0xF0 frames report
            // 9 and leave channelNo null, 25-byte 0x50 frames report 0, and 40-byte 0x60 frames
            // map the status in byte 7.
            bytes.size == 23 && bytes[4] == 0xF0 -> status.channelResult = 9
            bytes.size == 25 && bytes[4] == 0x50 -> status.channelResult = 0
            bytes.size == 40 && bytes[4] == 0x60 -> status.channelResult = normalizeMotorResult(bytes[7])
            else -> return null
        }
        status.channelNo = parseChannel(hexData, boardMaxAisleCount)
        return status
    }

    fun parseChannel(
        hexData: String?,
        boardMaxAisleCount: Int = DEFAULT_BOARD_MAX_AISLE_COUNT
    ): Int? {
        val bytes = checkedFrame(hexData) ?: return null
        if (bytes.size != 25 && bytes.size != 40) return null
        // This reverses the builder's split: board 2, slot 5 with 100 per board gives 205.
        return bytes[5] * boardMaxAisleCount + bytes[6]
    }

    private fun checkedFrame(hexData: String?): IntArray? {
        val hex = hexData.orEmpty().replace(Regex("\\s"), "").uppercase()
        if (hex.length < 10 || hex.length % 2 != 0) return null
        val bytes = SerialDataUtils.HexToByteArr(hex).map { it.toInt() and 0xFF }.toIntArray()
        if (bytes.size < 5 || bytes[0] != 0x0D || bytes[1] != 0x1D) return null
        // The declared length is little-endian and must equal the decoded byte count.
        if ((bytes[2] or (bytes[3] shl 8)) != bytes.size) return null
        if (bytes[bytes.size - 2] != 0x0D || bytes[bytes.size - 1] != 0x0A) return null
        if (!DidaCommandBuilder.hasValidChecksum(bytes)) return null
        return bytes
    }

    private fun normalizeMotorResult(raw: Int): Int = when (raw) {
        // Status 1 maps to 0, the listed codes pass through, and any other value, such as 7,
        // becomes 6.
        1 -> 0
        2, 3, 4, 5, 6, 13, 14, 15 -> raw
        else -> 6
    }
}

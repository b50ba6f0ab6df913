/*
 * Validates and decodes replies from the step-motor board. Each public method first passes through
 * checkedFrame, and a rejected frame becomes null, -1 or false. Byte 3 identifies the reply type
 * and byte 4 carries the state code.
 */
package com.syravio.temon_mainboard.boards.step_motor.protocol

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import com.syravio.temon_mainboard.model.ComDataBean

/**
 * 步进电机控板私有协议解析。
 */
internal object StepMotorParser {
    const val STATE_COMPLETE = 2

    fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val bytes = checkedFrame(hexData) ?: return null
        if (bytes[3] != 3) return null
        // The channel is read only on completion and only if byte 5 exists. It converts from
        // 0-based to 1-based, so raw 0x27 becomes 40, and raw 0xFF becomes 256, which is rejected
        // as null.
        val rawChannel = if (bytes[4] == STATE_COMPLETE && 5 <= bytes.lastIndex) bytes[5] + 1 else null
        return ComDataBean.DataStatus().apply {
            protocolStateCode = bytes[4]
            // A frame of exactly six bytes has no byte 6, which leaves protocolCode null.
            protocolCode = bytes.getOrNull(6)
            channelNo = rawChannel?.takeIf { it in 1..255 }
        }
    }

    fun parseOpenResult(hexData: String?): Int {
        val bytes = checkedFrame(hexData) ?: return -1
        // Returns 5 for an open-channel reply and -1 for anything else.
        return bytes[3].takeIf { it == 5 } ?: -1
    }

    fun isHeartbeatResponse(hexData: String?): Boolean = checkedFrame(hexData)?.get(3) == 3

    fun isValidFrame(hexData: String?): Boolean = checkedFrame(hexData) != null

    // Returns the frame as unsigned bytes when header, length and CRC are valid.
    private fun checkedFrame(hexData: String?): IntArray? {
        val hex = hexData?.replace(Regex("\\s"), "")?.uppercase().orEmpty()
        // At least 12 hex characters guarantees six bytes, so indexes 0 to 5 are safe in every
        // caller.
        if (hex.length < 12 || hex.length % 2 != 0 || !hex.startsWith("55")) return null
        val bytes = SerialDataUtils.HexToByteArr(hex).map { it.toInt() and 0xFF }.toIntArray()
        // Byte 2 is the length. For example, 0x0B requires at least 13 bytes, which is 26 hex
        // characters.
        if (hex.length / 2 < bytes[2] + 2) return null
        val calculated = CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(hex.dropLast(4))))
        // Compares the CRC with the last four hex characters of the frame.
        return bytes.takeIf { calculated.uppercase() == hex.takeLast(4) }
    }
}

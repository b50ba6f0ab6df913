/*
 * Produces step-motor frames as uppercase hex strings with a CRC16 appended. heartbeat and
 * openChannel both build a body and pass it through withCrc, so every frame ends with the CRC of
 * its preceding bytes. openChannel turns a 1-based channel number into a 0-based aisle byte inside
 * a fixed-layout body.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.stepmotor

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils

import java.util.Locale

/**
 * 步进电机心跳帧和出货帧生成。
 *
 * 出货帧共 13 字节，末尾 2 字节为 CRC16。
 *
 * 出货帧特殊规则：当通道序号（从 0 起）小于 40 时，auxiliary = 3，否则为 0。
 */
object StepMotorCommandBuilder {
    fun withCrc(body: String): String {
        // Whitespace is stripped and the text is uppercased before hashing, so spaced or lowercase
        // input gives the same CRC and the same output.
        val normalized = body.replace(Regex("\\s"), "").uppercase(Locale.ROOT)
        val crc = CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(normalized)))
        return normalized + crc.uppercase(Locale.ROOT)
    }

    private fun byteHex(value: Int): String {
        // Only the low byte is kept, so the result is always two hex digits.
        return String.format("%02X", value and 0xFF)
    }

    fun heartbeat(): String = withCrc("55040103")

    fun openChannel(channel: String): String? {
        val channelNumber = channel.trim().toIntOrNull() ?: return null
        // Only 1 to 255 is accepted, so the aisle index (0 to 254) fits in one byte.
        if (channelNumber <= 0 || channelNumber > 255) return null
        val aisleIndex = channelNumber - 1
        // Channel 40 gives index 39 and auxiliary 3. Channel 41 gives index 40 and auxiliary 0.
        val auxiliary = if (aisleIndex < 40) 3 else 0
        // The body is 11 bytes, and withCrc adds 2 CRC bytes.
        val body = buildString {
            append("55")
            append("0B")
            append("01")
            append("05")
            append(byteHex(aisleIndex))
            append(byteHex(auxiliary))
            append("0000")
            append("0000")
            append("00")
        }
        return withCrc(body)
    }
}

/*
 * Builds uppercase hex command frames with no spaces, each ending in a CRC16 computed over the
 * frame body.
 */
package com.syravio.temon_mainboard.boards.step_motor.protocol

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils

/**
 * 步进电机控板命令构造。
 */
internal object StepMotorCommandBuilder {
    /**
     * Returns null for non-numeric text or channels outside 1..255.
     */
    fun openChannel(channel: String): String? {
        val no = channel.trim().toIntOrNull() ?: return null
        if (no !in 1..255) return null
        val channelByte = no - 1
        // Channel text "40" gives byte 0x27 and flag 3, while "41" gives 0x28 and flag 0.
        val motorFlag = if (channelByte < 40) 3 else 0
        return withCrc("55 0B 01 05 ${byteHex(channelByte)} ${byteHex(motorFlag)} 00 00 00 00 00")
    }

    fun heartbeat(): String = withCrc("55 04 01 03")

    /**
     * Whitespace is stripped before hashing, so spaced and unspaced bodies give the same frame.
     */
    fun withCrc(body: String): String {
        val normalized = body.replace(Regex("\\s"), "").uppercase()
        val crc = CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(normalized)))
        return normalized + crc.uppercase()
    }

    private fun byteHex(value: Int): String = "%02X".format(value and 0xFF)
}

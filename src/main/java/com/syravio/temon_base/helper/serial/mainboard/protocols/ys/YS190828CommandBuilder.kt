/*
 * Builds hex command frames for a serial mainboard. Each command body goes through withCrc, which
 * strips whitespace, upper-cases it and appends a two-byte CRC16 computed over its bytes;
 * openChannel returns null instead of a frame when its channel is unusable.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.ys

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils

object YS190828CommandBuilder {
    fun openChannel(channel: String): String? {
        val channelNo = channel.trim().toIntOrNull() ?: return null
        // Non-numeric or out-of-range input gives null. For example, " 12 " becomes channel 12 and
        // is spliced in as "0C", while "0" or "256" yields null.
        if (channelNo !in 1..255) return null
        return withCrc("02000C01000000${byteHex(channelNo)}0100000000000003")
    }

    fun readSpring(): String = withCrc("02000300000003")

    fun withCrc(body: String): String {
        val frame = body.replace(Regex("\\s"), "").uppercase()
        val crc = CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(frame))
        // The CRC bytes are appended index 1 first, then index 0, which is the same order the
        // parser checks.
        return frame + String.format("%02X%02X", crc[1], crc[0])
    }

    private fun byteHex(value: Int): String {
        return String.format("%02X", value and 0xFF)
    }
}

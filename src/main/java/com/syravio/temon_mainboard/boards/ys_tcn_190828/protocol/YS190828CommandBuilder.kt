/*
 * Builds hex command frames for this board, each ending in a CRC16 over the bytes before it.
 */
package com.syravio.temon_mainboard.boards.ys_tcn_190828.protocol

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils

object YS190828CommandBuilder {
    fun openChannel(channel: String): String? {
        val channelNo = channel.trim().toIntOrNull()
        // Text that is not a number, or a channel outside 1..255, yields null and so no frame; for
        // example " 12 " becomes byte 0C.
        if (channelNo == null || channelNo !in 1..255) return null
        return withCrc("02000C01000000${byteHex(channelNo)}0100000000000003")
    }

    fun readSpring(): String =
        withCrc("02000300000003")

    fun withCrc(body: String): String {
        val payload = body.replace("\\s".toRegex(), "").uppercase()
        val crc = CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(payload))
        // The CRC bytes are written index 1 first, then index 0; the parser checks them in the
        // same order.
        return payload + String.format("%02X%02X", crc[1], crc[0])
    }

    private fun byteHex(value: Int): String =
        String.format("%02X", value and 0xFF)
}

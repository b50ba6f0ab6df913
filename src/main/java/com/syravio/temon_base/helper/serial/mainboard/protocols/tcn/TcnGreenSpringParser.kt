/*
 * Validates five-byte hex replies by their sum checksum and maps them to spring status or
 * temperature values; both parsers return null for any frame that checkedFrame rejects, and
 * parseSpring applies a stricter byte mapping when ship check is on.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.tcn

import com.syravio.temon_base.helper.serial.ComDataBean

object TcnGreenSpringParser {
    fun isValidFrame(hexData: String?): Boolean = checkedFrame(hexData) != null

    fun parseSpring(hexData: String?, shipCheck: Boolean = false): ComDataBean.DataStatus? {
        val frame = checkedFrame(hexData) ?: return null
        return ComDataBean.DataStatus().apply {
            // With ship check, byte 1 equal to 0x5C gives 2, 0x5D with bytes 0xAA and 0x07 gives
            // 0, 0x5D with 0x00 and 0x5D gives 4, and anything else gives 99; the light result is
            // 0 in every case.
            if (shipCheck) {
                when {
                    frame[1] == 0x5C -> {
                        channelResult = 2
                        lightResult = 0
                    }
                    frame[1] == 0x5D && frame[3] == 0xAA && frame[4] == 0x07 -> {
                        channelResult = 0
                        lightResult = 0
                    }
                    frame[1] == 0x5D && frame[3] == 0x00 && frame[4] == 0x5D -> {
                        channelResult = 4
                        lightResult = 0
                    }
                    else -> {
                        channelResult = 99
                        lightResult = 0
                    }
                }
                // Ends the block so the plain mapping below, where only byte 1 equal to 0x5D gives
                // 0 and all else gives 2, does not overwrite these results.
                return@apply
            }
            if (frame[1] == 0x5D) {
                channelResult = 0
                lightResult = 0
            } else {
                channelResult = 2
                lightResult = 0
            }
        }
    }

    fun parseTemp(hexData: String?): ComDataBean.Temp? {
        val frame = checkedFrame(hexData) ?: return null
        return ComDataBean.Temp().apply {
            tmp1 = frame[2]
            tmp2 = frame[3]
        }
    }

    private fun checkedFrame(hexData: String?): IntArray? {
        // Whitespace is stripped first, so "00 5D 00 00 5D" is accepted and, since its first four
        // bytes sum to 0x5D, maps to 4 under ship check.
        val hex = hexData.orEmpty().replace(Regex("\\s"), "").uppercase()
        if (hex.length != 10) return null
        // A pair that is not hex makes toInt throw rather than return null.
        val frame = IntArray(5) { index ->
            hex.substring(index * 2, index * 2 + 2).toInt(16)
        }
        // Last byte is the low byte of the sum of the first four
        val sum = frame.copyOfRange(0, 4).sum() and 0xFF
        if (sum != frame[4]) return null
        return frame
    }
}

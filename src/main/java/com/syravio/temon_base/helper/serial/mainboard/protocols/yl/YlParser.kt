/*
 * Checks 5-byte YL reply frames given as hex text and turns the status byte of a valid frame into
 * a channel result. A frame that fails the check gives null from parseSpring and false from
 * isValidFrame.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.yl

import com.syravio.temon_base.helper.serial.ComDataBean

object YlParser {

    fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val bytes = checkedFrame(hexData) ?: return null
        val state = bytes[2]
        return ComDataBean.DataStatus().apply {
            channelResult = when {
                // A status of 0x30 or lower maps to 9. Above that, an even status gives its low
                // nibble (0x34 gives 4) and an odd status gives 0.
                state <= 0x30 -> 9
                state and 0x01 != 0x01 -> state and 0x0F
                else -> 0
            }
            lightResult = 0
        }
    }

    fun isValidFrame(hexData: String?): Boolean = checkedFrame(hexData) != null

    // A valid reply is 5 bytes: 0xAA header and byte 3 equal to byte 1 XOR byte 2.
    private fun checkedFrame(hexData: String?): IntArray? {
        val text = hexData?.replace("\\s".toRegex(), "")?.uppercase().orEmpty()
        if (text.length != 10) return null
        val bytes = IntArray(5) { index ->
            text.substring(index * 2, index * 2 + 2).toInt(16)
        }
        if (bytes[0] != 0xAA) return null
        if ((bytes[1] xor bytes[2]) != bytes[3]) return null
        return bytes
    }
}

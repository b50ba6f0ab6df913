/*
 * Validates and decodes mainboard reply frames. Both public methods go through checkedFrame, so a
 * frame with the wrong length, header or CRC makes isValidFrame return false and parseSpring
 * return null. A frame must be 26 hex characters (13 bytes), and its last two bytes must equal a
 * CRC16 of the first 11 bytes, in the byte order the command builder writes.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.ys

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_mainboard.codec.SerialDataUtils

object YS190828Parser {
    fun isValidFrame(hexData: String?): Boolean = checkedFrame(hexData) != null

    fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val frame = checkedFrame(hexData) ?: return null
        val bytes = SerialDataUtils.HexToByteArr(frame)
        val status = ComDataBean.DataStatus()

        // lightResult is always 0 here; only channelResult depends on the frame.
        status.lightResult = 0
        // A nonzero byte 6 gives 9. Otherwise, a byte 7 other than 1 passes byte 9 through, and
        // bytes 6 and 7 of 00 and 01 give 0.
        status.channelResult = (
            if ((bytes[6].toInt() and 0xFF) != 0) 9
            else if ((bytes[7].toInt() and 0xFF) != 1) bytes[9].toInt() and 0xFF
            else 0x00
        )
        return status
    }

    // Returns the normalized frame when it has the expected length, header and trailing CRC.
    private fun checkedFrame(hexData: String?): String? {
        val frame = hexData.orEmpty().replace(Regex("\\s"), "").uppercase()
        if (frame.length != 26 || !frame.startsWith("020007")) return null

        val crc = CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(frame.dropLast(4)))
        val expected = String.format("%02X%02X", crc[1], crc[0])
        if (expected != frame.takeLast(4)) return null
        return frame
    }
}

/*
 * Rebuilds a hex frame so that its last two bytes hold a CRC16 computed over the payload with a
 * salt appended. The salt only feeds the CRC and is never part of the returned frame.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.s102

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils

import java.util.Locale

object S102SaltedCrcCommandBuilder {
    const val CRC_SALT_ASCII = "15550100000"
    const val CRC_SALT_HEX = "3135353530313030303030"
    /**
     * Four hex digits, which is two CRC bytes.
     */
    private const val CRC_HEX_LENGTH = 4

    /**
     * Replaces the trailing CRC of [baseFrame] with a CRC16 computed over the payload followed by [saltHex].
     */
    fun salted(baseFrame: String, saltHex: String = CRC_SALT_HEX): String {
        val normalized = baseFrame.trim().replace(" ", "").uppercase(Locale.ROOT)
        // A frame of four digits or fewer throws IllegalArgumentException.
        require(normalized.length > CRC_HEX_LENGTH) { "salted frame must include CRC" }
        val payloadHex = normalized.take(normalized.length - CRC_HEX_LENGTH)
        val saltedPayloadHex = payloadHex + saltHex.trim().replace(" ", "").uppercase(Locale.ROOT)
        // Example: "01 02 03 AB CD" normalizes to "010203ABCD", and its payload "010203" plus the
        // salt is hashed, giving "010203" followed by the new CRC.
        val crc = CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(saltedPayloadHex)))
            .uppercase(Locale.ROOT)
        return payloadHex + crc
    }
}

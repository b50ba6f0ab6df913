/*
 * Validates Fuji VSI frames, tells ack, poll, NAK and vend report frames apart, and maps a frame
 * to a DataStatus. Each public check first calls checkedFrame, which normalizes and validates the
 * hex through FujiVsiCommandBuilder, turns it into unsigned byte values and requires the total
 * size to match the length field. A malformed frame therefore yields false or null in place of a
 * result, and the private checks can index fixed positions.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.fujivsi

import com.syravio.temon_base.helper.serial.ComDataBean
import com.syravio.temon_mainboard.codec.SerialDataUtils

object FujiVsiParser {
    fun isValidFrame(hexData: String?): Boolean = checkedFrame(hexData) != null

    fun sessionId(hexData: String?): Int? {
        val bytes = checkedFrame(hexData) ?: return null
        // A checked frame has at least 7 bytes, so this returns null only when the frame is
        // invalid.
        return bytes.getOrNull(4)
    }

    fun isAck(hexData: String?): Boolean = checkedFrame(hexData)?.let(::isAck) == true

    /**
     * Control frames are 7 bytes, matching a length field of 0x0004 (4 + 3 = 7); byte 3 then
     * separates ack 0xA0, NAK 0xA1 and poll 0xA2.
     */
    private fun isAck(bytes: IntArray): Boolean =
        bytes.size == 7 && bytes[2] == 0x04 && bytes[3] == 0xA0

    fun isPoll(hexData: String?): Boolean = checkedFrame(hexData)?.let(::isPoll) == true

    private fun isPoll(bytes: IntArray): Boolean =
        bytes.size == 7 && bytes[2] == 0x04 && bytes[3] == 0xA2

    fun isNak(hexData: String?): Boolean = checkedFrame(hexData)?.let(::isNak) == true

    private fun isNak(bytes: IntArray): Boolean =
        bytes.size == 7 && bytes[2] == 0x04 && bytes[3] == 0xA1

    fun isVendReport(hexData: String?): Boolean = checkedFrame(hexData)?.let(::isVendReport) == true

    /**
     * The 32-byte minimum guarantees the state byte at index 30 and the channel byte at index 31
     * that the mapping below reads.
     */
    private fun isVendReport(bytes: IntArray): Boolean =
        bytes.size >= 32 && bytes[3] == 0xE5

    /**
     * channelResult is 9 for ack or poll, 6 for NAK and mapped from the state byte for a vend
     * report; any other valid frame makes the `return null` inside the when exit parseSpring.
     */
    fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val bytes = checkedFrame(hexData) ?: return null
        return ComDataBean.DataStatus().apply {
            lightResult = 0
            channelResult = when {
                isAck(bytes) || isPoll(bytes) -> 9
                isNak(bytes) -> 6
                isVendReport(bytes) -> normalizeVendReport(bytes)
                else -> return null
            }
            channelNo = vendReportChannel(bytes)
        }
    }

    /**
     * State 1 maps to 0, states 2 to 6 are kept and anything else becomes 6, so a state of 0 or 9
     * reports 6.
     */
    private fun normalizeVendReport(bytes: IntArray): Int =
        bytes.getOrNull(30)?.let { stateValue ->
            if (stateValue == 1) 0 else normalizeFailure(stateValue)
        } ?: 6

    private fun vendReportChannel(bytes: IntArray): Int? {
        if (!isVendReport(bytes)) return null
        // A channel byte of 0 is reported as null rather than as channel 0.
        return bytes.getOrNull(31)?.takeIf { it > 0 }
    }

    private fun normalizeFailure(raw: Int): Int = if (raw in 1..6) raw else 6

    private fun checkedFrame(hexData: String?): IntArray? {
        val normalized = FujiVsiCommandBuilder.normalizeFrame(hexData) ?: return null
        if (!FujiVsiCommandBuilder.isValidFrame(normalized)) return null
        // Masking with 0xFF turns signed bytes into 0 to 255, so comparisons such as == 0xA2 and
        // == 0xE5 can match.
        val bytes = SerialDataUtils.HexToByteArr(normalized).map { it.toInt() and 0xFF }.toIntArray()
        if (bytes.size < 7) return null
        // Total size must equal the 16-bit length field plus 3.
        val length = ((bytes[1] shl 8) or bytes[2]) + 3
        return bytes.takeIf { it.size == length }
    }
}

/*
 * Reads SK918 version replies, first looking for a short fixed-length frame and otherwise passing
 * the raw hex to Adh815Parser.parseVersion. The short form is eight bytes beginning 00 01 and
 * ending in a CRC16, and its four middle bytes become the version text.
 */
package com.syravio.temon_mainboard.boards.sk918.protocol

import com.syravio.temon_mainboard.boards.adh815.protocol.Adh815Parser
import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import com.syravio.temon_mainboard.model.ComDataBean

object Sk918Parser {

    private const val SHORT_VERSION_PREFIX = "0001"
    private const val SHORT_VERSION_FRAME_HEX_LENGTH = 16

    fun parseVersion(hexData: String?): ComDataBean.Version? {
        return parseShortVersion(hexData) ?: Adh815Parser.parseVersion(hexData)
    }

    private fun parseShortVersion(hex: String?): ComDataBean.Version? {
        val data = hex.normalizedHex()
        if (data.length < SHORT_VERSION_FRAME_HEX_LENGTH || data.length % 2 != 0) return null
        // Scan byte-aligned windows for a CRC-valid short version frame
        for (offset in 0..(data.length - SHORT_VERSION_FRAME_HEX_LENGTH) step 2) {
            // With 20 hex digits, windows start at offsets 0, 2 and 4, and the first one passing
            // both checks wins.
            val frame = data.substring(offset, offset + SHORT_VERSION_FRAME_HEX_LENGTH)
            if (!frame.startsWith(SHORT_VERSION_PREFIX)) continue
            if (!hasValidCrc(frame)) continue
            // The version is characters 4 through 11 as hex text, the four bytes between the
            // prefix and the CRC.
            return ComDataBean.Version().also { version ->
                version.Version = frame.substring(4, 12)
            }
        }
        return null
    }

    private fun hasValidCrc(frame: String): Boolean {
        val body = frame.dropLast(4)
        // Uppercased so it compares equal with the normalised frame.
        val crc = CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(body))).uppercase()
        return frame.takeLast(4) == crc
    }

    private fun String?.normalizedHex(): String {
        return this.orEmpty().replace("\\s".toRegex(), "").uppercase()
    }
}

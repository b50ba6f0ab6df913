/*
 * Builds and validates hex-string frames for a serial vending protocol, each ending in a 16-bit
 * additive checksum of its body. Vend and query commands share one body layout in vendOrQuery and
 * differ only in the action byte. withSessionId rewrites the session byte of an existing frame and
 * re-frames it, so its checksum stays consistent.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.fujivsi

import com.syravio.temon_mainboard.codec.SerialDataUtils

object FujiVsiCommandBuilder {
    private const val DEFAULT_SESSION_ID = 0x01
    private const val QUERY_ACTION = 0x01
    private const val VEND_ACTION = 0x02
    private const val CASH_PAY_TYPE = 0x31

    /**
     * Whitespace is stripped and case folded, then each byte is added as unsigned and the sum is
     * kept to 16 bits; e.g. bytes 00 04 A0 01 sum to 0xA5, giving "00A5".
     */
    fun checksum(body: String): String {
        val normalized = body.replace("\\s".toRegex(), "").uppercase()
        var sum = 0
        SerialDataUtils.HexToByteArr(normalized).forEach {
            sum += it.toInt() and 0xFF
        }
        return wordHex(sum)
    }

    fun isValidFrame(hexData: String?): Boolean {
        val normalized = normalizeFrame(hexData) ?: return false
        // Body drops the two-digit "02" marker and the four-digit trailing checksum.
        val body = normalized.substring(2, normalized.length - 4)
        return checksum(body) == normalized.takeLast(4)
    }

    fun normalizeFrame(hexData: String?): String? {
        val normalized = hexData
            ?.replace("\\s".toRegex(), "")
            ?.uppercase()
            .orEmpty()
        // At least 14 digits means the marker, the checksum and eight body digits; null covers
        // null input, odd length and a missing marker.
        if (normalized.length < 14 ||
            normalized.length % 2 != 0 ||
            !normalized.startsWith("02")
        ) {
            return null
        }
        return normalized
    }

    fun ack(
        sessionId: Int = DEFAULT_SESSION_ID
    ): String {
        // With the default session 1 this yields "020004A00100A5"; the leading word 0004 equals
        // the four-byte body length.
        return frame("0004A0${byteHex(sessionId)}")
    }

    fun openChannel(
        channel: String,
        price: Int = 0,
        payType: Int = CASH_PAY_TYPE,
        sessionId: Int = DEFAULT_SESSION_ID
    ): String? {
        return vendOrQuery(
            action = VEND_ACTION,
            channel = channel,
            price = price,
            payType = normalizePayType(payType),
            sessionId = sessionId
        )
    }

    fun queryChannel(
        channel: String,
        price: Int = 0,
        payType: Int = CASH_PAY_TYPE,
        sessionId: Int = DEFAULT_SESSION_ID
    ): String? {
        return vendOrQuery(
            action = QUERY_ACTION,
            channel = channel,
            price = price,
            payType = normalizePayType(payType),
            sessionId = sessionId
        )
    }

    fun withSessionId(hexData: String?, sessionId: Int): String? {
        val normalized = normalizeFrame(hexData) ?: return null
        // Out-of-range sessions are rejected rather than masked by byteHex.
        if (sessionId !in 0..0xFF) return null
        val body = normalized.substring(2, normalized.length - 4)
        if (body.length < 8) return null
        // The session byte sits at body digits 6-7, after the three-byte header.
        return frame(body.substring(0, 6) + byteHex(sessionId) + body.substring(8))
    }

    private fun vendOrQuery(
        action: Int,
        channel: String,
        price: Int,
        payType: Int,
        sessionId: Int
    ): String? {
        // Channel text must parse as a decimal integer once trimmed; anything else returns null.
        val machineId = channel.trim().toIntOrNull() ?: return null
        // Machine id must be 1..255, price must fit 16 bits, and pay type and session must each
        // fit a byte.
        if (machineId !in 1..0xFF || price !in 0..0xFFFF || payType !in 0..0xFF || sessionId !in 0..0xFF) {
            return null
        }
        val body = buildString {
            // The 42-byte body matches the leading word 002A, as 0004 does for the ack.
            append("002AF4")
            append(byteHex(sessionId))
            append(byteHex(action))
            append("02")
            append(byteHex(payType))
            append(byteHex(machineId))
            append("0000")
            append(wordHex(price))
            append("00".repeat(30))
        }
        return frame(body)
    }

    // "02" start marker, body, then the 16-bit additive checksum of the body
    private fun frame(body: String): String {
        val uppercase = body.uppercase()
        return "02" + uppercase + checksum(uppercase)
    }

    private fun normalizePayType(payType: Int): Int {
        return when (payType) {
            // Maps 0 to 0x31 and 2 to 1 and passes every other value through, so an out-of-range
            // value is later rejected.
            0 -> CASH_PAY_TYPE
            2 -> 1
            else -> payType
        }
    }

    private fun byteHex(value: Int): String {
        // Keeps only the low byte, e.g. 0x1FF prints "FF", so range checks must happen before
        // this.
        return "%02X".format(value and 0xFF)
    }

    private fun wordHex(value: Int): String {
        return "%04X".format(value and 0xFFFF)
    }
}

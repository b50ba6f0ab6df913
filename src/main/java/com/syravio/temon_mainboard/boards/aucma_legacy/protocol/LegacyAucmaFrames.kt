/*
 * Produces and checks fixed ten-byte hex frames: header 0x7E, length 10, a zero byte, an address,
 * a command, three data bytes, a checksum and the end byte 0xED. Every command function goes
 * through frame, and isValid reads the same layout back from a received string.
 */
package com.syravio.temon_mainboard.boards.aucma_legacy.protocol

internal object LegacyAucmaFrames {
    const val STATE_ADDRESS = 0x01
    const val SPRING_VEND_ADDRESS = 0x02

    private const val HEADER = 0x7E
    private const val END = 0xED
    private const val LENGTH = 10

    fun status(): String = frame(command = 0x11, b6 = 0, b7 = 0, b8 = 1, address = STATE_ADDRESS)

    fun vend(flow: Int, goodsNo: Int): String? {
        // Each value fills one byte, so out-of-range input yields null instead of a truncated
        // frame.
        if (flow !in 0..0xFF || goodsNo !in 0..0xFF) return null
        return frame(command = 0x21, b6 = 0, b7 = flow, b8 = goodsNo, address = SPRING_VEND_ADDRESS)
    }

    fun reset(): String =
        frame(command = 0x22, b6 = 0, b7 = 0, b8 = 1, address = STATE_ADDRESS)

    fun isValid(hex: String): Boolean {
        val bytes = hex.filterNot { it.isWhitespace() }
            .uppercase()
            .takeIf { it.length >= 20 && it.length % 2 == 0 }
            ?.let { clean -> runCatching { clean.chunked(2).map { token -> token.toInt(16) } }.getOrNull() }
            ?: return false
        val length = bytes.getOrNull(1) ?: return false
        // The declared length must match the parsed byte count, which also keeps the checksum
        // index length - 2 within bounds.
        return length == bytes.size &&
            bytes.first() == HEADER &&
            bytes.getOrNull(2) == 0x00 &&
            bytes.last() == END &&
            bytes[length - 2] == (bytes.dropLast(2).sum() and 0xFF)
    }

    private fun frame(command: Int, b6: Int, b7: Int, b8: Int, address: Int): String {
        val base = intArrayOf(HEADER, LENGTH, 0, address, command, b6, b7, b8)
        // For status, 7E+0A+00+01+11+00+00+01 sums to 155, so the checksum byte is 9B.
        val crc = base.sum() and 0xFF
        return (base + intArrayOf(crc, END)).joinToString(separator = "") { value ->
            value.toString(16).uppercase().padStart(2, '0')
        }
    }
}

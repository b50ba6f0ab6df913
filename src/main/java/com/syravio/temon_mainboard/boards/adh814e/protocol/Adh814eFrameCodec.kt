package com.syravio.temon_mainboard.boards.adh814e.protocol

import java.util.Locale

/**
 * Encrypted ADH814E envelope, written from its callers in Adh814eProtocol: a wrapped frame starts
 * with 5AA5 and carries a per-frame seed. Layout: 5A A5 | LEN | SEED | frame bytes XOR SEED (LEN
 * bytes) | CHK, where CHK is the XOR of LEN, SEED and every plain frame byte.
 */
object Adh814eFrameCodec {
    private const val HEADER = "5AA5"

    fun wrap(raw: String, seed: Int): String {
        val key = seed and 0xFF
        val bytes = raw.chunked(2).map { it.toInt(16) }
        val check = bytes.fold(bytes.size xor key) { acc, b -> acc xor b }
        return HEADER + byteHex(bytes.size) + byteHex(key) +
            bytes.joinToString("") { byteHex(it xor key) } + byteHex(check)
    }

    /** The plain frame, or null when the envelope is short or its check byte does not match. */
    fun unwrap(wrapped: String): String? {
        val hex = wrapped.uppercase(Locale.ROOT)
        if (!hex.startsWith(HEADER) || hex.length < 10 || hex.length % 2 != 0) return null
        val length = hex.substring(4, 6).toInt(16)
        val key = hex.substring(6, 8).toInt(16)
        if (hex.length != 10 + length * 2) return null
        val bytes = hex.substring(8, 8 + length * 2).chunked(2).map { it.toInt(16) xor key }
        val check = bytes.fold(length xor key) { acc, b -> acc xor b }
        if (byteHex(check) != hex.takeLast(2)) return null
        return bytes.joinToString("") { byteHex(it) }
    }

    private fun byteHex(value: Int) = String.format(Locale.ROOT, "%02X", value and 0xFF)
}

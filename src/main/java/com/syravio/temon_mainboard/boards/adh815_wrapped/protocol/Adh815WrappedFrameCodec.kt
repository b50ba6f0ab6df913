package com.syravio.temon_mainboard.boards.adh815_wrapped.protocol

import java.util.Locale
import com.syravio.temon_mainboard.runtime.indexOfAtByte

/**
 * Envelope of the "new" ADH815 boards, written from its callers (Adh815WrappedProtocol wraps every
 * classic frame and unwraps every reply before the classic parser; Adh815Parser refuses data that
 * starts with 5AA5). Layout: 5A A5 | LEN | classic frame (LEN bytes) | SUM, where SUM is the low
 * byte of LEN plus every frame byte.
 */
object Adh815WrappedFrameCodec {
    private const val HEADER = "5AA5"

    fun wrap(frame: String): String {
        val body = frame.filterNot(Char::isWhitespace).uppercase(Locale.ROOT)
        val bytes = body.chunked(2).map { it.toInt(16) }
        val length = bytes.size
        return HEADER + byteHex(length) + body + byteHex(length + bytes.sum())
    }

    /** The classic frame inside the first valid envelope, or null when none is found. */
    fun unwrap(hexData: String?): String? {
        val hex = hexData?.filterNot(Char::isWhitespace)?.uppercase(Locale.ROOT) ?: return null
        var start = hex.indexOfAtByte(HEADER)
        while (start >= 0) {
            val length = hex.substring(start + 4).take(2).toIntOrNull(16) ?: return null
            val end = start + 6 + length * 2
            if (hex.length >= end + 2) {
                val body = hex.substring(start + 6, end)
                val sum = length + body.chunked(2).sumOf { it.toInt(16) }
                if (byteHex(sum) == hex.substring(end, end + 2)) return body
            }
            start = hex.indexOfAtByte(HEADER, start + 2)
        }
        return null
    }

    private fun byteHex(value: Int) = String.format(Locale.ROOT, "%02X", value and 0xFF)
}

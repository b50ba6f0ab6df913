// Stand-in for the vendor serial library com.temon.serial (not served): hex text <-> bytes.
package com.temon.serial.codec

object HexCodec {
    /** Upper-case hex of bytes[offset, offset + length), no separators; null gives "". */
    @JvmStatic
    fun encode(bytes: ByteArray?, offset: Int, length: Int): String {
        if (bytes == null) return ""
        val end = (offset + length).coerceAtMost(bytes.size)
        val sb = StringBuilder()
        for (i in offset.coerceAtLeast(0) until end) sb.append(String.format("%02X", bytes[i].toInt() and 0xFF))
        return sb.toString()
    }

    /** "0A 1b" -> [0x0A, 0x1B]; an odd digit count or a non-hex digit throws IllegalArgumentException. */
    @JvmStatic
    fun decode(hex: String): ByteArray {
        val clean = hex.filterNot { it.isWhitespace() }
        require(clean.length % 2 == 0) { "odd hex length" }
        return ByteArray(clean.length / 2) { i ->
            val hi = Character.digit(clean[i * 2], 16)
            val lo = Character.digit(clean[i * 2 + 1], 16)
            require(hi >= 0 && lo >= 0) { "invalid hex digit" }
            ((hi shl 4) or lo).toByte()
        }
    }
}

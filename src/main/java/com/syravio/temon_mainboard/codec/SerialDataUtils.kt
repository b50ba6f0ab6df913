package com.syravio.temon_mainboard.codec

/**
 * Hex helpers for serial frames, written from their callers.
 */
object SerialDataUtils {

    /** "0A0B" -> [0x0A, 0x0B]; an odd length gets a leading 0. Whitespace is ignored. */
    @JvmStatic
    fun HexToByteArr(inHex: String): ByteArray {
        var hex = inHex.filterNot { it.isWhitespace() }
        if (hex.length % 2 == 1) hex = "0$hex"
        return ByteArray(hex.length / 2) { i -> hex.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
    }

    /** Hex text -> the characters its bytes encode (UTF-8). */
    @JvmStatic
    fun hexStringToString(hex: String?): String? {
        if (hex == null) return null
        return String(HexToByteArr(hex), Charsets.UTF_8)
    }

    /** Text -> upper-case hex of its UTF-8 bytes, e.g. "{" -> "7B". */
    @JvmStatic
    fun stringToHexString(text: String): String =
        text.toByteArray(Charsets.UTF_8).joinToString("") { String.format("%02X", it.toInt() and 0xFF) }
}

/*
 * Converts serial frames to uppercase hex text and hex text back to bytes; decodeHex and encodeHex
 * only delegate.
 */
package unnamed

import java.io.IOException

object HexCodec4 {
    @JvmStatic
    @Throws(IOException::class)
    fun decodeHex(s: String): ByteArray = parseHex(s)

    @JvmStatic
    fun encodeHex(r: SerialFrame): String = hexOf(r)

    @JvmStatic
    @Throws(IOException::class)
    fun parseHex(text: String): ByteArray {
        val cleaned = text.filterNot { it.isWhitespace() }
        // Whitespace is ignored. Empty or odd-length input fails the require with
        // IllegalArgumentException, and a non-hex pair fails in toInt with NumberFormatException.
        require(cleaned.isNotEmpty() && cleaned.length % 2 == 0) { "Invalid hex frame" }
        // For example, "0A ff" gives the bytes 0x0A and 0xFF.
        return ByteArray(cleaned.length / 2) { index ->
            val start = index * 2
            cleaned.substring(start, start + 2).toInt(16).toByte()
        }
    }

    @JvmStatic
    fun hexOf(r: SerialFrame): String =
        r.bytes.joinToString("") { byte ->
            "%02X".format(byte.toInt() and 0xFF)
        }
}

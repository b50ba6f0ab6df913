/*
 * Builds and checks hex-encoded frames of 8 to 512 bytes laid out as header 0D 24, a two-byte
 * low-first total length, a command byte, data, an XOR checksum and tail 0D 0A. parseFrame strips
 * whitespace, uppercases and decodes the hex, then rejects any frame whose size, header, length,
 * tail or checksum disagrees. encodeFrame fills the same layout and returns uppercase hex.
 */
package unnamed

import java.util.Locale

object FrameCodec3 {
    private val WHITESPACE = Regex("\\s+")
    private val HEX_PATTERN = Regex("^[0-9A-F]+$")
    private const val HEADER_FIRST = 0x0D
    private const val HEADER_SECOND = 0x24
    private const val TAIL_FIRST = 0x0D
    private const val TAIL_SECOND = 0x0A
    const val MIN_FRAME_BYTES = 8
    const val MAX_FRAME_BYTES = 512

    fun checksum(bytes: IntArray): Int {
        if (bytes.size < MIN_FRAME_BYTES) return 0
        var value = 0
        // XORs from the length bytes up to the byte before the checksum slot, so header, checksum
        // and tail are left out; e.g. for 0D 24 08 00 01 cs 0D 0A this gives 08^00^01 = 09.
        for (index in 2 until bytes.size - 3) {
            value = value xor (bytes[index] and 0xFF)
        }
        return value and 0xFF
    }

    fun parseFrame(hexData: String?): HexFrame? {
        val hex = normalizeHex(hexData) ?: return null
        val frame = hexToBytes(hex) ?: return null
        if (frame.size !in MIN_FRAME_BYTES..MAX_FRAME_BYTES) return null
        if (frame[0] != HEADER_FIRST || frame[1] != HEADER_SECOND) return null
        // The length is stored low byte first; e.g. bytes 08 00 give 8.
        val declaredLength = (frame[3] shl 8) or frame[2]
        if (declaredLength != frame.size) return null
        if (frame[frame.size - 2] != TAIL_FIRST || frame[frame.size - 1] != TAIL_SECOND) return null
        if (frame[frame.size - 3] != checksum(frame)) return null
        return HexFrame(hex, frame)
    }

    fun encodeFrame(command: Int, data: IntArray = intArrayOf()): String? {
        if (command !in 0..0xFF || data.any { it !in 0..0xFF }) return null
        val size = MIN_FRAME_BYTES + data.size
        if (size !in MIN_FRAME_BYTES..MAX_FRAME_BYTES) return null
        val bytes = IntArray(size)
        bytes[0] = HEADER_FIRST
        bytes[1] = HEADER_SECOND
        bytes[2] = size and 0xFF
        bytes[3] = (size shr 8) and 0xFF
        bytes[4] = command
        data.copyInto(bytes, 5)
        bytes[size - 3] = checksum(bytes)
        bytes[size - 2] = TAIL_FIRST
        bytes[size - 1] = TAIL_SECOND
        return bytesToHex(bytes)
    }

    fun normalizeHex(hexData: String?): String? {
        val value = hexData.orEmpty().replace(WHITESPACE, "").uppercase(Locale.US)
        // Odd-length or non-hex input gives null, so hexToBytes never sees a half byte.
        return value.takeIf { it.isNotEmpty() && it.length % 2 == 0 && HEX_PATTERN.matches(it) }
    }

    fun hexToBytes(hex: String): IntArray? = runCatching {
        IntArray(hex.length / 2) { index -> hex.substring(index * 2, index * 2 + 2).toInt(16) }
    }.getOrNull()

    fun bytesToHex(bytes: IntArray): String = bytes.joinToString("") {
        String.format(Locale.US, "%02X", it and 0xFF)
    }
}

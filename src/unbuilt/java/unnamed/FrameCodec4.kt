/*
 * Encodes and decodes command frames written as hex text, laid out as FF 00, direction, command,
 * data length, data bytes and a one-byte checksum. encodeFrame builds the bytes and renders them
 * as uppercase hex. decodeHexFrame normalizes the text, parses the bytes and passes them to
 * parseFrame, which returns null for any malformed frame. Both paths share checksum, so building
 * and checking use the same sum.
 */
package unnamed

import java.util.Locale

internal object FrameCodec4 {

    const val HOST_DIRECTION = 0x55

    const val BOARD_DIRECTION = 0xAA

    const val MIN_FRAME_BYTES = 6

    /**
     * 5 header bytes, plus at most 255 data bytes, plus the checksum byte; MIN_FRAME_BYTES is the
     * same frame with no data.
     */
    const val MAX_FRAME_BYTES = 261

    private val WHITESPACE = Regex("\\s+")

    private val HEX_PATTERN = Regex("^[0-9A-F]+$")

    fun encodeFrame(
        direction: Int,
        command: Int,
        data: ByteArray,
    ): String? {
        if (direction !in setOf(HOST_DIRECTION, BOARD_DIRECTION)) {
            return null
        }
        if (command !in 0..255 || data.size > 255) {
            return null
        }

        val frame = ByteArray(MIN_FRAME_BYTES + data.size)
        frame[0] = 0xFF.toByte()
        frame[1] = 0x00
        frame[2] = direction.toByte()
        frame[3] = command.toByte()
        frame[4] = data.size.toByte()
        data.copyInto(frame, destinationOffset = 5)
        // The checksum covers index 2 through the last data byte. For example, direction 0x55,
        // command 0x01 and length 0 sum to 0x56.
        frame[frame.lastIndex] = checksum(frame, frame.size - 1).toByte()
        return frame.toHexString()
    }

    fun decodeHexFrame(hexData: String?): CommandFrame? {
        val normalizedHex = normalizeHex(hexData) ?: return null
        val frame = normalizedHex.parseHexBytes() ?: return null
        return parseFrame(frame)
    }

    fun decodeHexBytes(hexData: String?): ByteArray? = normalizeHex(hexData)?.parseHexBytes()

    fun parseFrame(frame: ByteArray): CommandFrame? {
        if (frame.size !in MIN_FRAME_BYTES..MAX_FRAME_BYTES) {
            return null
        }
        if (frame[0].toUnsigned() != 0xFF || frame[1].toUnsigned() != 0x00) {
            return null
        }

        val direction = frame[2].toUnsigned()
        if (direction !in setOf(HOST_DIRECTION, BOARD_DIRECTION)) {
            return null
        }

        val dataLength = frame[4].toUnsigned()
        // The declared length must match the real size, so a frame with trailing or missing bytes
        // fails here.
        if (frame.size != MIN_FRAME_BYTES + dataLength) {
            return null
        }

        val expectedChecksum = frame.last().toUnsigned()
        if (expectedChecksum != checksum(frame, frame.lastIndex)) {
            return null
        }

        return CommandFrame(
            direction = direction,
            command = frame[3].toUnsigned(),
            data = frame.copyOfRange(5, frame.lastIndex),
            rawHex = frame.toHexString(),
        )
    }

    fun checksum(
        bytes: ByteArray,
        endExclusive: Int,
    ): Int {
        val safeEndExclusive = endExclusive.coerceAtMost(bytes.size)
        var sum = 0
        // The loop starts at index 2 to skip the FF 00 preamble. Masking at each step keeps the
        // sum within one byte, so it wraps modulo 256.
        for (index in 2 until safeEndExclusive) {
            sum = (sum + bytes[index].toUnsigned()) and 0xFF
        }
        return sum
    }

    private fun normalizeHex(hexData: String?): String? {
        val normalized = hexData
            ?.replace(WHITESPACE, "")
            ?.uppercase(Locale.US)
            .orEmpty()
        // An odd length cannot form whole bytes. Whitespace is already stripped, so spaced input
        // such as "FF 00 55" is accepted.
        if (normalized.isEmpty() || normalized.length % 2 != 0 || !HEX_PATTERN.matches(normalized)) {
            return null
        }
        return normalized
    }

    /**
     * Any parse failure becomes null rather than an exception.
     */
    private fun String.parseHexBytes(): ByteArray? = runCatching {
        ByteArray(length / 2) { index ->
            substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }.getOrNull()

    private fun Byte.toUnsigned(): Int = toInt() and 0xFF

    private fun ByteArray.toHexString(): String = joinToString(separator = "") { byte ->
        String.format(Locale.US, "%02X", byte.toUnsigned())
    }
}

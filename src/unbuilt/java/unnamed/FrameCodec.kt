/*
 * Builds and checks hex-text frames made of STX, a big-endian length, command, session id, data
 * and a 16-bit sum checksum. buildFrame packs byte values into that layout and renders uppercase
 * hex. parseFrame first cleans its input through normalizeHex. It then checks STX, the length
 * field against the real size, and the checksum, and returns the normalized text with the byte
 * values.
 */
package unnamed

object FrameCodec {
    const val STX = 0x02
    const val MIN_FRAME_BYTES = 7
    const val MAX_FRAME_BYTES = 1024

    private const val MIN_LENGTH_FIELD = 4
    /**
     * 1024 minus STX and the two checksum bytes gives 1021, so a built or accepted frame never
     * exceeds MAX_FRAME_BYTES.
     */
    private const val MAX_LENGTH_FIELD = MAX_FRAME_BYTES - 3
    private val BYTE_RANGE = 0..255
    private val hexPattern = Regex("^[0-9A-F]+$")

    // Frame layout: STX, length (2 bytes), command, session id, data..., checksum (2 bytes).
    // The length field counts itself, command, session id and data; the checksum covers the same bytes.
    fun buildFrame(command: Int, sessionId: Int, data: IntArray = intArrayOf()): String? {
        if (command !in BYTE_RANGE || sessionId !in BYTE_RANGE || data.any { it !in BYTE_RANGE }) return null
        // For example, two data bytes give a length field of 6 and a 9-byte frame.
        val lengthField = MIN_LENGTH_FIELD + data.size
        if (lengthField > MAX_LENGTH_FIELD) return null

        val body = IntArray(lengthField)
        body[0] = (lengthField ushr 8) and 0xFF
        body[1] = lengthField and 0xFF
        body[2] = command
        body[3] = sessionId
        data.copyInto(body, destinationOffset = 4)

        // For example, command 1 and session 2 with no data give the body 00 04 01 02, a sum of 7,
        // and the frame 020004010200 07 without the space.
        val checksum = body.sum() and 0xFFFF
        val frame = IntArray(body.size + 3)
        frame[0] = STX
        body.copyInto(frame, destinationOffset = 1)
        frame[frame.size - 2] = (checksum ushr 8) and 0xFF
        frame[frame.size - 1] = checksum and 0xFF
        return toHexString(frame)
    }

    fun normalizeHex(hexData: String?): String? {
        val normalized = (hexData?.filterNot { RadixHelper.isWhitespaceOrSpace(it) }.orEmpty()).uppercase()
        // Returns null for input that is empty, of odd length, or that holds non-hex characters
        // once whitespace is removed.
        return normalized.takeIf { it.isNotEmpty() && it.length % 2 == 0 && hexPattern.matches(it) }
    }

    fun parseFrame(hexData: String?): ParsedFrame? {
        val normalized = normalizeHex(hexData) ?: return null
        // 14 hex characters is the 7-byte frame that carries no data.
        if (normalized.length < MIN_FRAME_BYTES * 2) return null
        val bytes = HexUtils.HexToByteArr(normalized).map { it.toInt() and 0xFF }.toIntArray()
        if (bytes[0] != STX) return null

        val expectedLength = (bytes[1] shl 8) or bytes[2]
        if (expectedLength !in MIN_LENGTH_FIELD..MAX_LENGTH_FIELD || bytes.size != expectedLength + 3) return null

        // The slice runs from the length field through the last data byte, the same bytes that
        // buildFrame sums.
        val actualChecksum = bytes.slice(1..bytes.size - 3).sum() and 0xFFFF
        val expectedChecksum = (bytes[bytes.size - 2] shl 8) or bytes[bytes.size - 1]
        return bytes.takeIf { actualChecksum == expectedChecksum }?.let { ParsedFrame(normalized, it) }
    }

    fun toHexString(data: IntArray): String {
        // Masking keeps only the low byte, so 256 prints as "00".
        return data.joinToString("") { "%02X".format(it and 0xFF) }
    }
}

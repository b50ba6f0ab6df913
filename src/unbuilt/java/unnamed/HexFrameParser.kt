/*
 * Parses hex strings as byte frames. Input is stripped of whitespace, upper-cased and checked to
 * be even-length hex, then either scanned for CRC-checked frames of one command or read as a
 * five-byte record starting with 0xAA. splitFrames checks each candidate slice with isValidFrame,
 * while parse backs isValid and toProtocolInfo.
 */
package unnamed


internal object HexFrameParser {
    private val hexPattern = Regex("^[0-9A-F]+$")
    /**
     * Candidate frame byte lengths per command; an unknown command gets an empty array from
     * getFrameLengths, so no frame can match.
     */
    private val frameLengthsByCommand: Map<Int, IntArray> = mapOf(
        0x02 to intArrayOf(5),
        0x03 to intArrayOf(15, 13),
        0x05 to intArrayOf(5),
        0x06 to intArrayOf(4),
        0x07 to intArrayOf(8)
    )

    fun extractFramesAsString(hexData: String?, command: Int, vararg frameByteLengths: Int): String? =
        splitFrames(hexData, command, *frameByteLengths).firstOrNull()

    // Walks the data one byte at a time; where the command byte matches, the first
    // candidate length that yields a frame with a valid CRC is taken as a frame.
    fun splitFrames(hexData: String?, command: Int, vararg frameByteLengths: Int): List<String> {
        val normalized = normalizeHex(hexData) ?: return emptyList()
        val results = mutableListOf<String>()
        var index = 0

        // The command is read from the second byte of each start position, so for "AA03..." the
        // command is 0x03.
        while (index + 4 <= normalized.length) {
            val commandHex = normalized.substring(index + 2, index + 4)
            if (commandHex.toIntOrNull(16) == command) {
                val frame = frameByteLengths.asSequence()
                    .mapNotNull { byteLength ->
                        val end = index + byteLength * 2
                        if (end <= normalized.length) normalized.substring(index, end).takeIf { isValidFrame(it) } else null
                    }
                    .firstOrNull()

                if (frame != null) {
                    results += frame
                    // Skips the whole frame so its bytes are not rescanned; frame.length counts
                    // hex characters.
                    index += frame.length
                    continue
                }
            }
            // No frame here: advance one byte (two characters) and retry.
            index += 2
        }

        return results
    }

    fun isValidFrame(frame: String): Boolean {
        val normalized = normalizeHex(frame) ?: return false
        // The last two bytes are the CRC, compared as four upper-case hex digits against the CRC
        // of the bytes before them.
        if (normalized.length < 8) return false
        val bytes = ByteConverter.hexToByteArr(normalized.dropLast(4))
        val expectedCrc = Crc16.getCrc(Crc16.crc16(bytes)).uppercase()
        return expectedCrc == normalized.takeLast(4)
    }

    fun normalizeHex(hexData: String?): String? {
        val normalized = hexData?.replace(Regex("""\s"""), "")?.uppercase().orEmpty()
        if (normalized.isEmpty() || normalized.length % 2 != 0 || !hexPattern.containsMatchIn(normalized)) {
            return null
        }
        return normalized
    }

    fun getFrameLengths(command: Int): IntArray = frameLengthsByCommand[command] ?: intArrayOf()

    fun parse(hexData: String?): IntArray? {
        // Exactly five bytes are accepted; byte 0 must be 0xAA and byte 3 must equal byte 1 XOR
        // byte 2, so 01 and 03 need 02.
        val clean = normalizeHex(hexData)?.takeIf { it.length == 10 } ?: return null

        val bytes = IntArray(5) { index ->
            clean.substring(index * 2, index * 2 + 2).toInt(16)
        }
        if (bytes[0] != 0xAA) {
            return null
        }
        if ((bytes[1] xor bytes[2]) != bytes[3]) {
            return null
        }
        return bytes
    }

    fun isValid(hexData: String?): Boolean = parse(hexData) != null

    fun toProtocolInfo(hexData: String?): ProtocolInfo? {
        val bytes = parse(hexData) ?: return null
        return ProtocolInfo().apply {
            protocolCode = bytes[2]
        }
    }
}

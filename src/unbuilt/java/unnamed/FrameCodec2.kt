/*
 * Turns hex text into byte frames and reads them. hexToFrames parses the text and passes the bytes
 * to FrameParser6 to be split. The other functions first check a frame's fixed 0x80 0x04 0x09
 * header and its trailing checksum, then read fields by type. The type byte sits at index 3: 0x08
 * carries a channel byte at index 5, 0x56 carries ASCII text and 0x0B carries board status.
 */
package unnamed

object FrameCodec2 {
    private val PRINTABLE_ASCII = 0x20..0x7E

    fun hexToFrames(hexData: String?): List<ByteArray> {
        val bytes = hexToBytes(hexData) ?: return emptyList()
        return FrameParser6().extractFrames(bytes)
    }

    fun hexToBytes(value: String?): ByteArray? {
        val normalized = value?.filter { !it.isWhitespace() }.orEmpty()
        // Whitespace is removed first, so "A1 0B" gives two bytes. Empty, odd-length or non-hex
        // input returns null instead of throwing.
        return if (normalized.isEmpty() || normalized.length % 2 != 0 || !normalized.matches(Regex("[0-9A-Fa-f]+"))) {
            null
        } else {
            ByteArray(normalized.length / 2) { index ->
                normalized.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }
    }

    /**
     * The last byte must equal ArrayUtils.checksum computed over the frame with its last index.
     */
    fun isValidFrame(frame: ByteArray): Boolean {
        return frame.size >= 6 &&
            frame[0].unsigned() == 0x80 &&
            frame[1].unsigned() == 0x04 &&
            frame[2].unsigned() == 0x09 &&
            ArrayUtils.checksum(frame, frame.lastIndex) == frame.last()
    }

    fun frameType(frame: ByteArray): Int {
        return frame.getOrNull(3)?.unsigned() ?: -1
    }

    fun matchesChannel(frame: ByteArray, channel: Int? = null): Boolean {
        if (!isValidFrame(frame) || frameType(frame) != 0x08) return false
        // A null channel accepts any valid type-0x08 frame.
        return channel == null || frame.getOrNull(5)?.unsigned() == channel
    }

    fun decodeAscii(frame: ByteArray): String? {
        if (!isValidFrame(frame) || frameType(frame) != 0x56) return null
        // The payload runs from index 5 up to, but not including, the checksum byte. Bytes outside
        // 0x20..0x7E are dropped, and a payload with nothing left returns null.
        return frame.copyOfRange(5, frame.lastIndex)
            .map { it.unsigned() }
            .filter { it in PRINTABLE_ASCII }
            .joinToString("") { byte -> byte.toChar().toString() }
            .takeIf { it.isNotEmpty() }
    }

    fun parseStatus(frame: ByteArray): BoardStatus? {
        // A minimum of 31 bytes keeps indices 25 through 29 in front of the checksum byte.
        if (!isValidFrame(frame) || frameType(frame) != 0x0B || frame.size < 31) return null
        val flags = frame[25].unsigned()
        val gateBits = frame[26].unsigned()
        // The closed bit wins over the open bit: gateBits 0x0C reads as CLOSED, and a value with
        // neither bit set reads as MOVING.
        val gateState = when {
            (gateBits and 0x08) != 0 -> BoardStatus.GateState.CLOSED
            (gateBits and 0x04) != 0 -> BoardStatus.GateState.OPEN
            else -> BoardStatus.GateState.MOVING
        }
        return BoardStatus(
            doorTemperature = frame[27].unsigned(),
            tankTemperature = frame[28].unsigned(),
            compressorTemperature = frame[29].unsigned(),
            compressorEnabled = (flags and 0x01) != 0,
            gateState = gateState
        )
    }

    private fun Byte.unsigned(): Int = toInt() and 0xFF
}

/*
 * Converts between byte frames and hex strings for the Chuanyi board, in the layout FF 00,
 * direction, command, data length, data, one-byte checksum. encode builds that layout. decode
 * checks each field in turn and returns null at the first mismatch, so callers get either a fully
 * checked frame or nothing.
 */
package com.syravio.temon_mainboard.boards.chuanyi.protocol

import java.util.Locale

/**
 * Frame codec for the Chuanyi serial board.
 */
internal object ChuanyiFrameCodec {
    const val HOST_DIRECTION = 0x55
    const val BOARD_DIRECTION = 0xAA
    const val MIN_FRAME_BYTES = 6
    /**
     * The data length is a single byte, so a frame never exceeds 6 + 255 = 261 bytes.
     */
    const val MAX_FRAME_BYTES = 6 + 255

    private val HEX_PATTERN = Regex("^[0-9A-F]+$")
    private val WHITESPACE = Regex("\\s+")

    fun encode(
        direction: Int,
        command: Int,
        data: ByteArray = ByteArray(0),
    ): String? {
        if (direction !in setOf(HOST_DIRECTION, BOARD_DIRECTION)) {
            return null
        }
        if (command !in 0..0xFF || data.size > 0xFF) {
            return null
        }
        // The six fixed bytes are two header bytes, direction, command, length and checksum; data
        // starts at index 5.
        val frame = ByteArray(MIN_FRAME_BYTES + data.size)
        frame[0] = 0xFF.toByte()
        frame[1] = 0x00
        frame[2] = direction.toByte()
        frame[3] = command.toByte()
        frame[4] = data.size.toByte()
        data.copyInto(frame, destinationOffset = 5)
        frame[frame.lastIndex] = checksum(frame, frame.lastIndex).toByte()
        return frame.toHex()
    }

    fun decode(hexData: String?): ChuanyiFrame? {
        val normalized = normalize(hexData) ?: return null
        val bytes = normalized.toBytes() ?: return null
        return decode(bytes)
    }

    fun decode(bytes: ByteArray): ChuanyiFrame? {
        if (bytes.size !in MIN_FRAME_BYTES..MAX_FRAME_BYTES) {
            return null
        }
        if (bytes[0].toUnsignedByte() != 0xFF || bytes[1].toUnsignedByte() != 0x00) {
            return null
        }
        val direction = bytes[2].toUnsignedByte()
        if (direction !in setOf(HOST_DIRECTION, BOARD_DIRECTION)) {
            return null
        }
        val dataLength = bytes[4].toUnsignedByte()
        // The length byte must account for every byte, so a frame with extra or missing bytes is
        // rejected.
        if (bytes.size != MIN_FRAME_BYTES + dataLength) {
            return null
        }
        if (bytes.last().toUnsignedByte() != checksum(bytes, bytes.lastIndex)) {
            return null
        }
        // The copied data stops before lastIndex, which leaves the checksum out.
        return ChuanyiFrame(
            direction = direction,
            command = bytes[3].toUnsignedByte(),
            data = bytes.copyOfRange(5, bytes.lastIndex),
            hex = bytes.toHex(),
        )
    }

    /**
     * Null, empty, odd-length or non-hex input gives null. Whitespace anywhere is removed first,
     * so "ff 00" becomes "FF00".
     */
    fun normalize(hexData: String?): String? {
        val normalized = hexData
            ?.replace(WHITESPACE, "")
            ?.uppercase(Locale.US)
            .orEmpty()
        if (normalized.isEmpty() || normalized.length % 2 != 0 || !HEX_PATTERN.matches(normalized)) {
            return null
        }
        return normalized
    }

    fun decodeHex(hexData: String?): ByteArray? =
        normalize(hexData)?.toBytes()

    // Sum of the bytes from the direction field up to endExclusive, modulo 256.
    fun checksum(bytes: ByteArray, endExclusive: Int): Int {
        var sum = 0
        // Capping at the array size lets callers pass lastIndex or a larger value without an index
        // error; for a six-byte frame the sum covers indices 2 through 4.
        for (index in 2 until endExclusive.coerceAtMost(bytes.size)) {
            sum = (sum + bytes[index].toUnsignedByte()) and 0xFF
        }
        return sum
    }

    private fun String.toBytes(): ByteArray? =
        runCatching {
            ByteArray(length / 2) { index ->
                substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }.getOrNull()

    private fun ByteArray.toHex(): String =
        joinToString(separator = "") { value ->
            "%02X".format(Locale.US, value.toUnsignedByte())
        }

    private fun Byte.toUnsignedByte(): Int = toInt() and 0xFF
}

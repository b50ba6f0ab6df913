/*
 * Converts between hex strings and HuiE frames, which have a 0D24 header, a little-endian total
 * length in bytes 2-3, the command at byte 4, the data, an XOR checksum, then 0D0A. encode builds
 * such a frame, and decode accepts a string only if every field checks out. The stream decoders
 * use normalize, and HuiEFrameDecoder also uses decode.
 */
package com.syravio.temon_mainboard.boards.huie.protocol

import java.util.Locale

object HuiEFrameCodec {
    const val MIN_FRAME_BYTES = 8
    const val MAX_FRAME_BYTES = 512
    private const val HEADER_FIRST = 0x0D
    private const val HEADER_SECOND = 0x24
    private const val TAIL_FIRST = 0x0D
    private const val TAIL_SECOND = 0x0A
    private val WHITESPACE = Regex("\\s+")
    private val HEX_PATTERN = Regex("^[0-9A-F]+$")

    /**
     * Strips all whitespace and uppercases with Locale.US; null, empty, odd-length or non-hex
     * input yields null.
     */
    fun normalize(hexData: String?): String? {
        val normalized = hexData
            ?.replace(WHITESPACE, "")
            ?.uppercase(Locale.US)
            .orEmpty()
        return normalized.takeIf { value ->
            value.isNotEmpty() && value.length % 2 == 0 && HEX_PATTERN.matches(value)
        }
    }

    fun decode(hexData: String?): HuiEFrame? {
        val normalized = normalize(hexData) ?: return null
        val bytes = normalized.toBytes() ?: return null
        if (bytes.size !in MIN_FRAME_BYTES..MAX_FRAME_BYTES) return null
        if (bytes[0] != HEADER_FIRST || bytes[1] != HEADER_SECOND) return null
        // The length must equal the whole frame size, so 08 00 means 8 bytes.
        if ((bytes[2] or (bytes[3] shl 8)) != bytes.size) return null
        if (bytes[bytes.size - 2] != TAIL_FIRST || bytes[bytes.size - 1] != TAIL_SECOND) return null
        if (bytes[bytes.size - 3] != checksum(bytes)) return null
        return HuiEFrame(normalized, bytes)
    }

    fun encode(command: Int, data: IntArray = intArrayOf()): String? {
        if (command !in 0..0xFF) return null
        if (data.any { it !in 0..0xFF }) return null
        val length = MIN_FRAME_BYTES + data.size
        if (length !in MIN_FRAME_BYTES..MAX_FRAME_BYTES) return null
        val bytes = IntArray(length)
        bytes[0] = HEADER_FIRST
        bytes[1] = HEADER_SECOND
        bytes[2] = length and 0xFF
        bytes[3] = (length shr 8) and 0xFF
        bytes[4] = command
        data.copyInto(bytes, 5)
        // The checksum skips the last three bytes, so writing it before the tail changes nothing.
        bytes[bytes.size - 3] = checksum(bytes)
        bytes[bytes.size - 2] = TAIL_FIRST
        bytes[bytes.size - 1] = TAIL_SECOND
        return bytes.toHex()
    }

    /**
     * XORs bytes 2 through size-4 (length, command and data); frames under 8 bytes get 0.
     */
    fun checksum(bytes: IntArray): Int =
        if (bytes.size < MIN_FRAME_BYTES) 0 else bytes.copyOfRange(2, bytes.size - 3)
            .fold(0) { sum, value -> sum xor (value and 0xFF) } and 0xFF
}

private fun String.toBytes(): IntArray? = runCatching {
    IntArray(length / 2) { index ->
        substring(index * 2, index * 2 + 2).toInt(16)
    }
}.getOrNull()

private fun IntArray.toHex(): String =
    joinToString(separator = "") { byte -> "%02X".format(Locale.US, byte and 0xFF) }

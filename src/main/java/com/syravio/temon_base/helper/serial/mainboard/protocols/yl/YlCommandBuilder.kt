/*
 * Builds the hex-text frames sent to a YL board. Each frame is the 0xAA header, an opcode, two
 * position bytes, three zero bytes, an XOR checksum and the 0xAC tail. A channel number is split
 * into a board (1 to 3, 60 channels each) and a position within that board.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.yl

object YlCommandBuilder {

    private const val CHANNELS_PER_BOARD = 60

    fun heartbeat(): String = frame(0x48, 0x01, 0x01)

    fun openChannel(channel: String): String? {
        // A blank, non-numeric or non-positive channel gives null, so no frame is built.
        val localIndex = resolveLocalIndex(channel) ?: return null
        return vendOrQuery('S'.code, localIndex)
    }

    fun readSpring(channel: String): String? {
        val localIndex = resolveLocalIndex(channel) ?: return null
        return vendOrQuery('R'.code, localIndex)
    }

    fun boardIndex(channel: String): Int? {
        // Channels 1–60 map to board 1, 61–120 to board 2 and 121–180 to board 3; anything else
        // gives null.
        val value = channel.trim().toIntOrNull()?.takeIf { it > 0 } ?: return null
        return when (value) {
            in 1..CHANNELS_PER_BOARD -> 1
            in (CHANNELS_PER_BOARD + 1)..(CHANNELS_PER_BOARD * 2) -> 2
            in (CHANNELS_PER_BOARD * 2 + 1)..(CHANNELS_PER_BOARD * 3) -> 3
            else -> null
        }
    }

    // XOR of every byte after the header; an incomplete trailing byte yields an empty checksum.
    fun checksum(hexFrameWithoutTail: String): String {
        val text = hexFrameWithoutTail.replace("\\s".toRegex(), "").uppercase()
        var xor = 0
        var wordIndex = 2
        while (wordIndex < text.length) {
            if (wordIndex + 2 > text.length) return ""
            xor = xor xor text.substring(wordIndex, wordIndex + 2).toInt(16)
            wordIndex += 2
        }
        return byteHex(xor)
    }

    // Channel position is sent as two ASCII digits: row (1-based) and column (0-based).
    private fun vendOrQuery(opcode: Int, localIndex: Int): String {
        val zeroBased = localIndex - 1
        // Example: local index 15 gives zero-based 14, so high is 0x30 or 2 = 0x32 and low is 0x30
        // or 4 = 0x34.
        val high = '0'.code or ((zeroBased / 10) + 1)
        val low = '0'.code or (zeroBased % 10)
        return frame(opcode, high, low)
    }

    private fun resolveLocalIndex(channel: String): Int? {
        val value = channel.trim().toIntOrNull()?.takeIf { it > 0 } ?: return null
        // Positions wrap every 60 channels: 61 gives 1, and 120 gives 60 rather than 0.
        val remainder = value % CHANNELS_PER_BOARD
        return if (remainder == 0) CHANNELS_PER_BOARD else remainder
    }

    private fun frame(opcode: Int, high: Int, low: Int): String {
        val body = byteHex(0xAA) +
            byteHex(opcode) +
            byteHex(high) +
            byteHex(low) +
            "000000"
        return body + checksum(body) + byteHex(0xAC)
    }

    private fun byteHex(value: Int): String = "%02X".format(value and 0xFF)
}

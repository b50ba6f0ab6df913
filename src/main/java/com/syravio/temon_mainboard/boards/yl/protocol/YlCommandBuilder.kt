/*
 * Turns channel numbers into hex command frames for up to three boards of 60 channels each. A
 * channel string is folded to a local slot 1-60 and split into row and column bytes. These are
 * then framed with header, command, three zero bytes, an XOR checksum and footer.
 */
package com.syravio.temon_mainboard.boards.yl.protocol

object YlCommandBuilder {
    private const val CHANNELS_PER_BOARD = 60
    private const val HEADER = 0xAA
    private const val FOOTER = 0xAC
    private const val LOCATION_HEART = 0x48
    private const val QUERY_COMMAND = 0x52
    private const val DROP_COMMAND = 0x53

    fun heartbeat(): String = frame(LOCATION_HEART, 1, 1)

    /**
     * 1-60 gives board 1, 61-120 board 2 and 121-180 board 3; non-numeric, zero, negative or
     * larger values give null.
     */
    fun boardIndex(channel: String): Int? {
        val index = channel.trim().toIntOrNull() ?: return null
        if (index <= 0) return null
        return when {
            index <= CHANNELS_PER_BOARD -> 1
            index <= CHANNELS_PER_BOARD * 2 -> 2
            index <= CHANNELS_PER_BOARD * 3 -> 3
            else -> null
        }
    }

    fun openChannel(channel: String): String? {
        val localIndex = resolveLocalIndex(channel) ?: return null
        return vendOrQuery(DROP_COMMAND, localIndex)
    }

    fun readSpring(channel: String): String? {
        val localIndex = resolveLocalIndex(channel) ?: return null
        return vendOrQuery(QUERY_COMMAND, localIndex)
    }

    private fun resolveLocalIndex(channel: String): Int? {
        val index = channel.trim().toIntOrNull() ?: return null
        if (index <= 0) return null
        // Folds every 60 channels, so 61 becomes 1 and 120, whose remainder is 0, becomes 60.
        val local = index % CHANNELS_PER_BOARD
        return if (local == 0) CHANNELS_PER_BOARD else local
    }

    private fun vendOrQuery(command: Int, channelNumber: Int): String {
        val index = channelNumber - 1
        // Channel 15 gives index 14, row 0x32 and column 0x34, so its drop frame is
        // AA53323400000055AC.
        val row = 0x30 or (index / 10 + 1)
        val column = 0x30 or (index % 10)
        return frame(command, row, column)
    }

    private fun frame(command: Int, row: Int, column: Int): String {
        val body = byteHex(HEADER) +
            byteHex(command) +
            byteHex(row) +
            byteHex(column) +
            "000000"
        return body + checksum(body) + byteHex(FOOTER)
    }

    fun checksum(hexFrameWithoutTail: String): String {
        val hex = hexFrameWithoutTail.replace("""\s""".toRegex(), "").uppercase()
        var sum = 0
        // Skips the header byte; an odd hex length yields an empty string.
        for (i in 2 until hex.length step 2) {
            if (i + 2 > hex.length) return ""
            sum = sum xor hex.substring(i, i + 2).toInt(16)
        }
        return byteHex(sum)
    }

    private fun byteHex(value: Int): String = String.format("%02X", value and 0xFF)
}

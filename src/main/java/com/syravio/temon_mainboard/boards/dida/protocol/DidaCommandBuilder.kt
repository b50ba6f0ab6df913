/*
 * Builds hex command frames that open a Dida channel. openChannel splits a 1-based channel number
 * into a board and a local address, then picks a motor frame for numbers up to 60 and a lock frame
 * above that. Each frame builder fills a fixed-size zeroed list with the header, command, address
 * and a 14-digit timestamp. finish() then writes the little-endian length, the XOR checksum and a
 * CR LF trailer before hex encoding. checksum and hasValidChecksum are also used by DidaParser to
 * check replies.
 */
package com.syravio.temon_mainboard.boards.dida.protocol

object DidaCommandBuilder {
    private const val DEFAULT_BOARD_MAX_AISLE_COUNT = 100
    private const val MOTOR_COMMAND = 0x60
    private const val LOCK_COMMAND = 0x50

    fun openChannel(
        channel: String,
        timestamp: String = "00000000000000",
        boardMaxAisleCount: Int = DEFAULT_BOARD_MAX_AISLE_COUNT,
    ): String? {
        // Counts outside 1..255 fall back to 100.
        val address = resolveChannel(channel, boardMaxAisleCount.normalizeBoardMaxAisleCount())
            ?: return null
        // The threshold applies to the raw channel number. For example, channel 61 at the default
        // count gives a lock frame for board 0, local 61.
        return if (address.raw <= 60) {
            motorFrame(address.board, address.local, timestamp)
        } else {
            lockFrame(address.board, address.local, timestamp)
        }
    }

    fun hasValidChecksum(bytes: IntArray): Boolean {
        if (bytes.size < 5) return false
        // Compares the checksum byte at size-3 with the XOR recomputed over the frame.
        return (bytes[bytes.size - 3] and 0xFF) == checksum(bytes.toList())
    }

    fun lockFrame(board: Int, local: Int, timestamp: String): String? {
        val normalizedTimestamp = timestamp.normalizedTimestamp() ?: return null
        if (board !in 0x00..0xFF || local !in 0x01..0xFF) return null
        // Layout is 24 bytes: 0D 1D, the length at 2-3, the command at 4, board at 5, local at 6,
        // the ASCII timestamp at 7-20, the checksum at 21, then CR LF.
        return MutableList(24) { 0 }.apply {
            this[0] = 0x0D
            this[1] = 0x1D
            this[4] = LOCK_COMMAND
            this[5] = board
            this[6] = local
            writeAscii(7, normalizedTimestamp)
            finish()
        }.hex()
    }

    fun motorFrame(board: Int, local: Int, timestamp: String): String? {
        val normalizedTimestamp = timestamp.normalizedTimestamp() ?: return null
        if (board !in 0x00..0xFF || local !in 0x01..0xFF) return null
        // Layout is 40 bytes: byte 7 is fixed at 5, byte 8 stays 0, the timestamp fills 9-22,
        // zeros run up to the checksum at 37, then CR LF.
        return MutableList(40) { 0 }.apply {
            this[0] = 0x0D
            this[1] = 0x1D
            this[4] = MOTOR_COMMAND
            this[5] = board
            this[6] = local
            this[7] = 5
            writeAscii(9, normalizedTimestamp)
            finish()
        }.hex()
    }

    private fun resolveChannel(channel: String, boardMaxAisleCount: Int): ChannelAddress? {
        val raw = channel.trim().toIntOrNull() ?: return null
        if (raw <= 0 || boardMaxAisleCount <= 0) return null
        // Channel 150 at count 100 gives board 1, local 50. Channel 200 gives 2 and 0, which the
        // next step corrects to board 1, local 100.
        var board = raw / boardMaxAisleCount
        var local = raw % boardMaxAisleCount
        if (local == 0) {
            board -= 1
            local = boardMaxAisleCount
        }
        // With a count in 1..255 the local part is always in range, so this check in effect caps
        // the board at 255.
        return if (board in 0x00..0xFF && local in 0x01..0xFF) {
            ChannelAddress(raw, board, local)
        } else {
            null
        }
    }

    private fun MutableList<Int>.writeAscii(offset: Int, value: String) {
        value.forEachIndexed { index, char ->
            this[offset + index] = char.code
        }
    }

    private fun MutableList<Int>.finish() {
        // Little-endian size, so a 24-byte frame gets 18 00 and a 40-byte frame gets 28 00.
        this[2] = size and 0xFF
        this[3] = (size shr 8) and 0xFF
        // Must run after the length bytes are written, because the checksum covers bytes 2 through
        // size-4, and that includes the length.
        this[size - 3] = checksum(this)
        this[size - 2] = 0x0D
        this[size - 1] = 0x0A
    }

    fun checksum(bytes: List<Int>): Int {
        if (bytes.size < 5) return 0
        var result = 0
        // XOR of bytes from index 2 up to size-4, which leaves out the header, the checksum slot
        // and the trailer. Lists shorter than 5 give 0.
        for (index in 2 until bytes.size - 3) {
            result = result xor (bytes[index] and 0xFF)
        }
        return result and 0xFF
    }

    private fun Int.normalizeBoardMaxAisleCount(): Int {
        return takeIf { it in 1..0xFF } ?: DEFAULT_BOARD_MAX_AISLE_COUNT
    }

    private fun String.normalizedTimestamp(): String? {
        val value = trim()
        // Exactly 14 digit characters after trimming. The all-zero default passes.
        if (value.length != 14 || value.any { !it.isDigit() }) return null
        return value
    }

    private fun List<Int>.hex(): String = joinToString(separator = "") {
        // Each value is masked to one byte and written as two uppercase hex digits, with no
        // separator.
        value -> "%02X".format(value and 0xFF)
    }

    data class ChannelAddress(val raw: Int, val board: Int, val local: Int)
}

/*
 * Turns a numeric channel and a 14-digit timestamp into an uppercase hex command frame for a board
 * motor or lock. buildCommandForChannel clamps the aisle count, splits the channel into board and
 * local numbers, then picks the motor builder for channels up to 60 and the lock builder above
 * that. Each builder returns null on any invalid input, fills the fixed fields, copies the
 * timestamp characters in and calls finalizeFrame before hex encoding. The object keeps no state.
 */
package unnamed

object BoardProtocol2 {
    private const val MOTOR_COMMAND = 0x60
    private const val LOCK_COMMAND = 0x50
    private const val DEFAULT_BOARD_MAX_AISLE_COUNT = 100

    /**
     * Lock frame is 24 bytes: header 0D 1D, length at 2-3, command, board and local at 4-6,
     * timestamp at 7-20, checksum at 21, CR LF at 22-23.
     */
    fun buildLockCommand(board: Int, local: Int, timestamp: String): String? {
        val validatedTimestamp = validateTimestamp(timestamp) ?: return null
        if (board !in 0..255 || local !in 1..255) {
            return null
        }

        val result = MutableList(24) { 0 }
        result[0] = 0x0D
        result[1] = 0x1D
        result[4] = LOCK_COMMAND
        result[5] = board
        result[6] = local
        writeTimestamp(result, 7, validatedTimestamp)
        finalizeFrame(result)
        return toHexString(result)
    }

    fun buildMotorCommand(board: Int, local: Int, timestamp: String): String? {
        val validatedTimestamp = validateTimestamp(timestamp) ?: return null
        if (board !in 0..255 || local !in 1..255) {
            return null
        }

        // Motor frame is 40 bytes: byte 7 is fixed at 5, byte 8 stays zero, timestamp fills 9-22,
        // bytes 23-36 stay zero, and the checksum sits at 37.
        val result = MutableList(40) { 0 }
        result[0] = 0x0D
        result[1] = 0x1D
        result[4] = MOTOR_COMMAND
        result[5] = board
        result[6] = local
        result[7] = 5
        writeTimestamp(result, 9, validatedTimestamp)
        finalizeFrame(result)
        return toHexString(result)
    }

    fun buildCommandForChannel(channel: String, timestamp: String, boardMaxAisleCount: Int): String? {
        val parsed = parseChannelAddress(channel, normalizeAisleCount(boardMaxAisleCount)) ?: return null
        return if (parsed.raw <= 60) {
            buildMotorCommand(parsed.board, parsed.local, timestamp)
        } else {
            buildLockCommand(parsed.board, parsed.local, timestamp)
        }
    }

    /**
     * With 100 aisles per board, channel 250 gives board 2 and local 50, while channel 200 gives
     * board 1 and local 100. Non-numeric, zero or negative input yields null.
     */
    private fun parseChannelAddress(channel: String, boardMaxAisleCount: Int): ChannelAddress? {
        val raw = channel.trim().toIntOrNull() ?: return null
        val maxAisle = boardMaxAisleCount
        if (raw <= 0 || maxAisle <= 0) return null

        var board = raw / maxAisle
        var local = raw % maxAisle
        // A remainder of 0 is the last aisle of the previous board.
        if (local == 0) {
            board--
            local = maxAisle
        }

        if (board !in 0..255 || local !in 1..255) {
            return null
        }
        return ChannelAddress(raw = raw, board = board, local = local)
    }

    /**
     * XORs from index 2 up to but not including the checksum slot, so the length and payload count
     * but the header, checksum and CR LF do not; inputs under 5 bytes give 0.
     */
    fun computeChecksum(bytes: List<Int>): Int {
        if (bytes.size < 5) return 0
        var checksum = 0
        for (index in 2 until bytes.size - 3) {
            checksum = checksum xor (bytes[index] and 0xFF)
        }
        return checksum and 0xFF
    }

    fun verifyChecksum(bytes: IntArray): Boolean {
        if (bytes.size < 5) return false
        return (bytes[bytes.size - 3] and 0xFF) == computeChecksum(bytes.asList())
    }

    private fun toHexString(bytes: List<Int>): String {
        return bytes.joinToString(separator = "") { String.format("%02X", it and 0xFF) }
    }

    private fun validateTimestamp(timestamp: String): String? {
        val trimmed = timestamp.trim()
        return trimmed.takeIf { it.length == 14 && it.all(Char::isDigit) }
    }

    /**
     * Any count outside 1..255, such as 0 or 300, becomes 100.
     */
    private fun normalizeAisleCount(boardMaxAisleCount: Int): Int =
        boardMaxAisleCount.takeIf { it in 1..255 } ?: DEFAULT_BOARD_MAX_AISLE_COUNT

    private fun writeTimestamp(target: MutableList<Int>, offset: Int, timestamp: String) {
        timestamp.forEachIndexed { index, char ->
            target[offset + index] = char.code
        }
    }

    // Writes the frame length (low byte first), the checksum and the CR LF terminator.
    private fun finalizeFrame(frame: MutableList<Int>) {
        frame[2] = frame.size and 0xFF
        frame[3] = (frame.size shr 8) and 0xFF
        // The length must already be written, since the checksum covers bytes 2 and 3; the
        // checksum slot lies outside that range, so its old value does not matter.
        frame[frame.size - 3] = computeChecksum(frame)
        frame[frame.size - 2] = 0x0D
        frame[frame.size - 1] = 0x0A
    }

    data class ChannelAddress(
        val raw: Int,
        val board: Int,
        val local: Int
    )
}

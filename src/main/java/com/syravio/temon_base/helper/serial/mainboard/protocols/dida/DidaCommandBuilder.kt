/*
 * Encodes the channel-open command for this board as an uppercase hex string. openChannel splits a
 * 1-based channel number into a board index and a 1-based slot, then chooses the 40-byte motor
 * frame or the 24-byte lock frame. Each frame builder fills a zeroed byte list and writes the
 * timestamp as ASCII, then calls finish to add the length, checksum and CRLF. DidaParser reuses
 * the checksum check on received frames.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.dida

/**
 * 滴答底板命令编码器。
 *
 * 十六进制帧：
 * header 0x0D 0x1D + 2 字节长度 + 指令 + 板号 + 货道 + 时间戳 + 异或校验 + CRLF。
 */
object DidaCommandBuilder {

    private const val DEFAULT_BOARD_MAX_AISLE_COUNT = 100
    private const val MOTOR_COMMAND = 0x60
    private const val LOCK_COMMAND = 0x50

    data class ChannelAddress(
        val raw: Int,
        val board: Int,
        val local: Int
    )

    fun openChannel(
        channel: String,
        timestamp: String = "00000000000000",
        boardMaxAisleCount: Int = DEFAULT_BOARD_MAX_AISLE_COUNT
    ): String? {
        val address = resolveChannel(channel, normalizeBoardMaxAisleCount(boardMaxAisleCount)) ?: return null
        /**
         * The split uses the raw channel number, not the slot. With 100 per board, "45" gives a
         * motor frame for board 0 slot 45, while "205" gives a lock frame for board 2 slot 5.
         */
        return if (address.raw <= 60) {
            motorFrame(address.board, address.local, timestamp)
        } else {
            lockFrame(address.board, address.local, timestamp)
        }
    }

    fun lockFrame(board: Int, local: Int, timestamp: String): String? {
        val safeTimestamp = normalizedTimestamp(timestamp) ?: return null
        if (board !in 0..255 || local !in 1..255) return null
        // The timestamp fills indices 7..20, so index 21 takes the checksum and 22..23 take the
        // CRLF.
        val bytes = MutableList(24) { 0 }
        bytes[0] = 0x0D
        bytes[1] = 0x1D
        // bytes[2..3] 为帧总长度，按滴答协议保存为 2 字节长度。
        bytes[4] = LOCK_COMMAND
        bytes[5] = board
        bytes[6] = local
        writeAscii(bytes, 7, safeTimestamp)
        finish(bytes)
        return hex(bytes)
    }

    fun motorFrame(board: Int, local: Int, timestamp: String): String? {
        val safeTimestamp = normalizedTimestamp(timestamp) ?: return null
        if (board !in 0..255 || local !in 1..255) return null
        val bytes = MutableList(40) { 0 }
        bytes[0] = 0x0D
        bytes[1] = 0x1D
        bytes[4] = MOTOR_COMMAND
        bytes[5] = board
        bytes[6] = local
        // Byte 8 stays 0 and the timestamp fills 9..22; bytes 23 up to the checksum at 37 stay
        // zero.
        bytes[7] = 0x05
        writeAscii(bytes, 9, safeTimestamp)
        finish(bytes)
        return hex(bytes)
    }

    fun checksum(bytes: List<Int>): Int {
        if (bytes.size < 5) return 0
        var sum = 0
        // The XOR runs from the length bytes through the last byte before the checksum, so it
        // skips the header, the checksum byte itself and the CRLF.
        for (i in 2 until bytes.size - 3) {
            sum = sum xor (bytes[i] and 0xFF)
        }
        return sum and 0xFF
    }

    fun hasValidChecksum(bytes: IntArray): Boolean {
        if (bytes.size < 5) return false
        return (bytes[bytes.size - 3] and 0xFF) == checksum(bytes.toList())
    }

    private fun finish(bytes: MutableList<Int>) {
        // The length is little-endian and must be written before the checksum, because bytes 2 and
        // 3 are part of the XOR; 24 bytes give 18 00.
        bytes[2] = bytes.size and 0xFF
        bytes[3] = (bytes.size shr 8) and 0xFF
        bytes[bytes.size - 3] = checksum(bytes)
        bytes[bytes.size - 2] = 0x0D
        bytes[bytes.size - 1] = 0x0A
    }

    private fun writeAscii(bytes: MutableList<Int>, offset: Int, value: String) {
        value.forEachIndexed { index, char ->
            bytes[offset + index] = char.code
        }
    }

    private fun normalizedTimestamp(timestamp: String): String? {
        val value = timestamp.trim()
        if (value.length != 14 || !value.all { it.isDigit() }) return null
        return value
    }

    private fun resolveChannel(channel: String, boardMaxAisleCount: Int): ChannelAddress? {
        val raw = channel.trim().toIntOrNull() ?: return null
        if (raw <= 0 || boardMaxAisleCount <= 0) return null
        // Subtracting one on an exact multiple keeps the last slot on its own board: with 100 per
        // board, "100" is board 0 slot 100, and "101" is board 1 slot 1.
        val board = raw / boardMaxAisleCount - if (raw % boardMaxAisleCount == 0) 1 else 0
        val local = (raw % boardMaxAisleCount).let { if (it == 0) boardMaxAisleCount else it }
        if (board !in 0..255 || local !in 1..255) return null
        return ChannelAddress(raw, board, local)
    }

    private fun hex(bytes: List<Int>): String =
        bytes.joinToString("") { String.format("%02X", it and 0xFF) }

    /**
     * Zero, negative values and anything above 255 fall back to 100.
     */
    private fun normalizeBoardMaxAisleCount(boardMaxAisleCount: Int): Int =
        boardMaxAisleCount.takeIf { it in 1..255 } ?: DEFAULT_BOARD_MAX_AISLE_COUNT
}

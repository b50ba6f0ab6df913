/*
 * Builds hex-string command frames: each frame is a fixed 00 FF header, then a command byte and a
 * data byte, each followed by its bitwise complement. openChannel and readSpring first fold a
 * channel string in 1..240 down to a per-board number 1..80. openChannel sends that number
 * directly as the command byte, while readSpring adds QUERY_SLOT_OFFSET to it. boardIndex
 * separately reports which of three boards owns the channel, and unparsable or out-of-range
 * channels give null instead of a frame.
 */
package com.syravio.temon_mainboard.boards.tcn_green_spring.protocol

object TcnGreenSpringCommandBuilder {
    const val CHECK_ENABLED = 0xaa
    const val CHECK_DISABLED = 0x55
    private const val MAX_BOARDS = 3
    private const val MAX_LOCAL_CHANNEL = 80
    /**
     * readSpring adds this to the per-board number, so channel 5 (or 85) queries command byte 5 +
     * 0x78 = 0x7D.
     */
    private const val QUERY_SLOT_OFFSET = 0x78

    fun light(enabled: Boolean): String {
        return command(0xdd, if (enabled) CHECK_ENABLED else CHECK_DISABLED)
    }

    /**
     * Channels 1..240 map to a per-board number 1..80, e.g. 85 -> 5 and 160 -> 80. The board
     * itself comes from boardIndex.
     */
    fun openChannel(channel: String, shipCheck: Boolean = false): String? {
        val number = resolveLocalChannel(channel) ?: return null
        return command(number, if (shipCheck) CHECK_ENABLED else CHECK_DISABLED)
    }

    fun readDoor(): String = command(0xdf, CHECK_DISABLED)

    fun readTemp(): String = command(0xdc, CHECK_DISABLED)

    fun readSpring(channel: String): String? {
        val number = resolveLocalChannel(channel) ?: return null
        return command(number + QUERY_SLOT_OFFSET, CHECK_DISABLED)
    }

    fun boardIndex(channel: String): Int? = resolveBoardIndex(channel)

    /** Frame layout: 00 FF, command byte and its complement, data byte and its complement. */
    fun command(commandByte: Int, dataByte: Int): String {
        return buildString {
            append(byteHex(0))
            append(byteHex(0xff))
            append(byteHex(commandByte))
            // inv() on an Int yields a negative value; byteHex keeps only its low byte, so
            // light(true) produces 00FFDD22AA55.
            append(byteHex(commandByte.inv()))
            append(byteHex(dataByte))
            append(byteHex(dataByte.inv()))
        }
    }

    /**
     * Non-numeric, zero or negative input gives null; for example 81 maps to board 2, 240 to board
     * 3 and 241 to null.
     */
    private fun resolveBoardIndex(channel: String): Int? {
        val number = channel.trim().toIntOrNull() ?: return null
        if (number <= 0) return null
        return when {
            number <= MAX_LOCAL_CHANNEL -> 1
            number <= MAX_LOCAL_CHANNEL * 2 -> 2
            number <= MAX_LOCAL_CHANNEL * MAX_BOARDS -> 3
            else -> null
        }
    }

    private fun resolveLocalChannel(channel: String): Int? {
        val number = channel.trim().toIntOrNull() ?: return null
        if (number !in 1..MAX_LOCAL_CHANNEL * MAX_BOARDS) return null
        // Subtracting 1 before the modulo keeps multiples of 80 at 80 rather than 0: 160 -> 159 %
        // 80 + 1 = 80.
        return (number - 1) % MAX_LOCAL_CHANNEL + 1
    }

    private fun byteHex(value: Int): String {
        // Masking brings the negative results of inv() back into 0..255, so every byte prints as
        // exactly two uppercase hex digits.
        return "%02X".format(value and 0xff)
    }
}

/*
 * Turns channel, spring, temperature and door requests into uppercase hex frames for up to three
 * boards of 80 channels; every builder funnels a command byte and a 0x55 or 0xAA check byte
 * through command.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.tcn

object TcnGreenSpringCommandBuilder {
    const val CHECK_DISABLED = 0x55
    const val CHECK_ENABLED = 0xAA
    private const val MAX_LOCAL_CHANNEL = 80

    /**
     * Maps channels 1–80, 81–160 and 161–240 to boards 1, 2 and 3; for example "95" gives 2, while
     * blank, non-numeric, zero, negative or above-240 input gives null.
     */
    fun boardIndex(channel: String): Int? {
        val number = channel.trim().toIntOrNull() ?: return null
        if (number <= 0) return null
        return when {
            number <= MAX_LOCAL_CHANNEL -> 1
            number <= MAX_LOCAL_CHANNEL * 2 -> 2
            number <= MAX_LOCAL_CHANNEL * 3 -> 3
            else -> null
        }
    }

    fun openChannel(channel: String, shipCheck: Boolean = false): String? {
        val number = channel.trim().toIntOrNull() ?: return null
        if (number <= 0 || number > MAX_LOCAL_CHANNEL * 3) return null
        // Channel number relative to its board
        val localChannel = (number - 1) % MAX_LOCAL_CHANNEL + 1
        // For example channel 95 is sent as local channel 15, that is (94 % 80) + 1, with no board
        // number in the frame.
        return command(localChannel, if (shipCheck) CHECK_ENABLED else CHECK_DISABLED)
    }

    fun readSpring(channel: String, shipCheck: Boolean = false): String? {
        val board = boardIndex(channel) ?: return null
        // Board 1, 2 or 3 selects command byte 0x4F, 0x50 or 0x51.
        return command(0x4E + board, if (shipCheck) CHECK_ENABLED else CHECK_DISABLED)
    }

    fun readTemp(shipCheck: Boolean = false): String =
        command(0xDC, if (shipCheck) CHECK_ENABLED else CHECK_DISABLED)

    fun readDoor(shipCheck: Boolean = false): String =
        command(0xDF, if (shipCheck) CHECK_ENABLED else CHECK_DISABLED)

    // Frame: 00 FF, command byte and its complement, data byte and its complement
    fun command(commandByte: Int, dataByte: Int): String {
        // For example command(0xDC, 0x55) yields "00FFDC2355AA".
        return byteHex(0x00) +
            byteHex(0xFF) +
            byteHex(commandByte) +
            byteHex(commandByte xor 0xFF) +
            byteHex(dataByte) +
            byteHex(dataByte xor 0xFF)
    }

    /**
     * Masking keeps only the low byte, so each value renders as exactly two digits.
     */
    private fun byteHex(value: Int): String = "%02X".format(value and 0xFF)
}

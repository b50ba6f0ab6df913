/*
 * Turns board operations into uppercase hex frame strings for an M101J board. Each builder fills a
 * zeroed 16-value data array and passes it to frame with an address and a command string. Channel
 * openings work out the board address from a global channel number and pick a motor type from the
 * run mode, the reverse wiring flag and the position on the board. The nullable builders return
 * null for invalid input instead of a frame.
 */
package com.syravio.temon_mainboard.boards.m101j.protocol

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils

/** Builds M101J frames: address byte, command byte, 16 data bytes and a CRC16. */
object M101JCommandBuilder {
    /**
     * Used for any address outside 1..3 other than 0xff, and for blank or unparseable address
     * text.
     */
    private const val DEFAULT_ADDRESS = 1
    private const val MAX_ADDRESS = 3
    private const val DATA_LENGTH = 16

    const val H03 = "03"
    const val H05 = "05"
    const val H07 = "07"
    const val H08 = "08"
    const val HFF = "FF"

    data class ChannelTarget(val address: Int, val localIndex: Int, val motorIndex: Int)

    private fun zeroData(): IntArray = IntArray(DATA_LENGTH)

    private fun byteHex(value: Int): String = "%02X".format(value and 0xff)

    private fun normalizeAddress(address: Int): Int =
        if (address in 1..MAX_ADDRESS || address == 0xff) address else DEFAULT_ADDRESS

    /**
     * Capacities outside 1..255 become 100, which also keeps the per-board motor index within one
     * byte.
     */
    private fun normalizeBoardMaxAisleCount(boardMaxAisleCount: Int): Int =
        if (boardMaxAisleCount in 1..255) boardMaxAisleCount else 100

    /**
     * Decimal parsing is tried before hex, so "10" becomes 10 and then falls back to 1. "ff" is
     * read as hex 255 and kept as 0xff.
     */
    fun resolveAddress(address: String?): Int {
        val text = address?.trim().orEmpty()
        if (text.isEmpty()) return DEFAULT_ADDRESS
        val direct = text.toIntOrNull()
        val hex = text.removePrefix("0x").removePrefix("0X").toIntOrNull(16)
        return normalizeAddress(direct ?: hex ?: return DEFAULT_ADDRESS)
    }

    fun frame(address: Int, command: String, data: IntArray = zeroData()): String {
        val content = buildString {
            append(byteHex(normalizeAddress(address)))
            append(command.uppercase())
            // Each value keeps only its low 8 bits. Values past 16 are dropped, and a shorter
            // array is padded with "00".
            data.take(DATA_LENGTH).forEach { append(byteHex(it)) }
            repeat(DATA_LENGTH - data.size.coerceAtMost(DATA_LENGTH)) { append("00") }
        }
        // The CRC covers the address, command and data, and its string form is appended before the
        // whole frame is uppercased.
        val crc = CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(content))
        return (content + CRC16Util.getCrc(crc)).uppercase()
    }

    fun readSpring(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, H03)

    fun readTemp(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, H07)

    fun readVersion(defaultAddress: Int = DEFAULT_ADDRESS): String = readSpring(defaultAddress)

    fun lightOpen(defaultAddress: Int = DEFAULT_ADDRESS): String {
        // Light on and light off use the same command 08 as openSwitch and differ only in data
        // byte 3.
        val data = zeroData().apply { this[3] = 0x01 }
        return frame(defaultAddress, H08, data)
    }

    fun lightClose(defaultAddress: Int = DEFAULT_ADDRESS): String {
        val data = zeroData().apply { this[3] = 0x00 }
        return frame(defaultAddress, H08, data)
    }

    fun openSwitch(switchIndex: Int, type: Int, defaultAddress: Int = DEFAULT_ADDRESS): String? {
        // Any out-of-range switchIndex or type gives null. lockCommands in M101JProtocol relies on
        // this to drop bad indexes.
        if (switchIndex !in 0..6 || type !in 0..1) return null
        val data = zeroData().apply {
            this[0] = switchIndex
            this[1] = type
        }
        return frame(defaultAddress, H08, data)
    }

    fun setAddress(address: Int): String? {
        if (address !in 1..MAX_ADDRESS) return null
        val data = zeroData().apply { this[0] = address }
        // The frame goes to 0xff with command FF, and the new address is carried in data byte 0.
        return frame(0xff, HFF, data)
    }

    fun openChannel(
        channel: String,
        runMode: Int,
        lightType: Int,
        reverseWiring: Boolean = false,
        boardMaxAisleCount: Int = 100
    ): String? {
        if (lightType !in 0..2) return null
        val target = resolveChannel(channel, normalizeBoardMaxAisleCount(boardMaxAisleCount)) ?: return null
        val motorType = resolveMotorType(target.localIndex, runMode, reverseWiring)
        // Run modes 1, 3, 6, 8 and 10 set data byte 2 to 1, and every other mode sends 0.
        val swingEnabled = if (runMode == 1 || runMode == 3 || runMode == 6 || runMode == 8 || runMode == 10) 1 else 0
        val data = zeroData().apply {
            this[0] = target.motorIndex
            this[1] = motorType
            this[2] = swingEnabled
        }
        return frame(target.address, H05, data)
    }

    // Splits a 1-based global channel number into board address, per-board index and motor index.
    private fun resolveChannel(channel: String, boardMaxAisleCount: Int): ChannelTarget? {
        val globalIndex = channel.trim().toIntOrNull() ?: return null
        if (globalIndex <= 0 || boardMaxAisleCount <= 0) return null
        val zeroBased = globalIndex - 1
        // With capacity 100, channel 105 gives zeroBased 104, address 2, localIndex 5 and
        // motorIndex 4. Channel 301 gives address 4, so the method returns null.
        val address = zeroBased / boardMaxAisleCount + 1
        if (address !in 1..MAX_ADDRESS) return null
        val localIndex = zeroBased % boardMaxAisleCount + 1
        val motorIndex = localIndex - 1
        if (motorIndex !in 0..0xff) return null
        return ChannelTarget(address, localIndex, motorIndex)
    }

    private fun resolveMotorType(localIndex: Int, runMode: Int, reverseWiring: Boolean): Int {
        // For example, runMode 5 without reverse wiring gives 0x03 at localIndex 40 and 0x00 at
        // 41. Unlisted modes such as 1 or 9 take the else values.
        var motorType = when (runMode) {
            2, 3 -> if (reverseWiring) 0x0A else 0x02
            4 -> if (reverseWiring) 0x0C else 0x00
            5, 6 -> {
                if (localIndex > 40) {
                    if (reverseWiring) 0x0C else 0x00
                } else {
                    if (reverseWiring) 0x0B else 0x03
                }
            }
            7, 8 -> if (reverseWiring) 0x0A else 0x02
            else -> if (reverseWiring) 0x0B else 0x03
        }
        // Modes above 6 are overridden beyond local index 60. runMode 8 at localIndex 70 first
        // gets 0x02 and then 0x00, or 0x0C when reverse wired.
        if (runMode > 6) {
            motorType = if (localIndex > 60) {
                if (reverseWiring) 0x0C else 0x00
            } else {
                motorType
            }
        }
        return motorType
    }
}

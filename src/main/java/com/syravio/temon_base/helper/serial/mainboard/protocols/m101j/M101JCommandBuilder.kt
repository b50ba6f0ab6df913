/*
 * Builds hex-string command frames for the M101J board. Each frame is a one-byte address, a
 * command code, sixteen data bytes and a CRC16 over those bytes, all in uppercase hex. The public
 * builders fill fixed data slots and pass them to frame, which normalizes the address and pads or
 * truncates the data. openChannel first splits a global channel number into a board address and a
 * motor index, then derives a motor type from the run mode and the wiring. Builders that check
 * their arguments return null instead of a frame.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.m101j

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils

object M101JCommandBuilder {
    /**
     * Command codes are appended verbatim after the address byte; frame only uppercases them.
     */
    const val H03 = "03"
    const val H05 = "05"
    const val H07 = "07"
    const val H08 = "08"
    const val HFF = "FF"

    private const val DATA_LENGTH = 16
    private const val DEFAULT_ADDRESS = 1
    private const val MAX_ADDRESS = 3

    /**
     * localIndex is 1-based within one board; motorIndex is localIndex - 1 and is what goes into
     * data byte 0.
     */
    data class ChannelTarget(val address: Int, val localIndex: Int, val motorIndex: Int)

    /**
     * Tries decimal first, then hex with an optional 0x prefix. So "10" is ten, which is out of
     * range and gives 1, while "0xFF" is 255 and kept as broadcast. Null, blank or unparsable
     * input gives DEFAULT_ADDRESS.
     */
    fun resolveAddress(address: String?): Int {
        val value = address?.trim().orEmpty()
        if (value.isEmpty()) return DEFAULT_ADDRESS
        return (value.toIntOrNull()
            ?: value.removePrefix("0x").removePrefix("0X").toIntOrNull(16)
            ?: DEFAULT_ADDRESS)
            .let(::normalizeAddress)
    }

    // Valid board addresses are 1..MAX_ADDRESS plus the 0xFF broadcast address.
    private fun normalizeAddress(address: Int): Int =
        if (address in 1..MAX_ADDRESS || address == 0xFF) address else DEFAULT_ADDRESS

    /**
     * Counts outside 1..255 fall back to 100, which keeps every motorIndex within one byte.
     */
    private fun normalizeBoardMaxAisleCount(boardMaxAisleCount: Int): Int =
        if (boardMaxAisleCount in 1..0xFF) boardMaxAisleCount else 100

    /**
     * The base type depends on run mode and reverseWiring. Modes 5 and 6 above local index 40, and
     * modes above 6 above index 60, switch to 0x00 (0x0C when reversed). Example: runMode 7 with
     * localIndex 61 gives 0x00 instead of 0x02.
     */
    private fun resolveMotorType(localIndex: Int, runMode: Int, reverseWiring: Boolean): Int {
        val cwType = when (runMode) {
            2, 3 -> if (reverseWiring) 0x0A else 0x02
            4    -> if (reverseWiring) 0x0C else 0x00
            7, 8 -> if (reverseWiring) 0x0A else 0x02
            else -> if (reverseWiring) 0x0B else 0x03
        }
        if ((runMode == 5 || runMode == 6) && localIndex > 40) {
            return if (reverseWiring) 0x0C else 0x00
        }
        if (runMode > 6 && localIndex > 60) {
            return if (reverseWiring) 0x0C else 0x00
        }
        return cwType
    }

    // Splits a 1-based global channel number into the board address and the index on that board.
    private fun resolveChannel(channel: String, boardMaxAisleCount: Int): ChannelTarget? {
        val target = channel.trim().toIntOrNull() ?: return null
        // Channel 0, negative numbers and non-numeric text all give null.
        if (target <= 0 || boardMaxAisleCount <= 0) return null

        val zeroBased = target - 1
        // Example with 100 per board: channel 150 gives zeroBased 149, address 2, localIndex 50
        // and motorIndex 49. Channel 301 gives address 4 and so null.
        val address = zeroBased / boardMaxAisleCount + 1
        if (address !in 1..MAX_ADDRESS) return null

        val localIndex = zeroBased % boardMaxAisleCount + 1
        val motorIndex = localIndex - 1
        if (motorIndex !in 0..0xFF) return null

        return ChannelTarget(address = address, localIndex = localIndex, motorIndex = motorIndex)
    }

    /**
     * Keeps only the low 8 bits, so 256 becomes "00" and 10 becomes "0A".
     */
    private fun byteHex(value: Int): String =
        value.and(0xFF).toString(16).uppercase().padStart(2, '0')

    // Address byte, command byte, DATA_LENGTH data bytes (zero padded), then the CRC16.
    fun frame(address: Int, command: String, data: IntArray = zeroData()): String {
        // The CRC is computed over the bytes of the address, command and data hex, appended, and
        // the whole string is uppercased.
        return buildString {
            // Addresses other than 1..3 or 0xFF are replaced by DEFAULT_ADDRESS here, so no frame
            // can carry any other address.
            append(byteHex(normalizeAddress(address)))
            append(command.uppercase())
            // Data beyond DATA_LENGTH is dropped; the next line pads shorter arrays with zero
            // bytes.
            data.take(DATA_LENGTH).forEach { append(byteHex(it)) }
            repeat(DATA_LENGTH - data.size.coerceAtMost(DATA_LENGTH)) { append("00") }
        }.let { body ->
            body + CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(body)))
        }.uppercase()
    }

    private fun zeroData(): IntArray = IntArray(DATA_LENGTH)

    /**
     * Same frame as readSpring: both use command 03 with all-zero data.
     */
    fun readVersion(defaultAddress: Int = DEFAULT_ADDRESS): String = readSpring(defaultAddress)

    fun readSpring(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, H03, zeroData())

    fun readTemp(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, H07, zeroData())

    /**
     * A switch index of 0..4 and a type of 0..1 go into data bytes 0 and 1; anything else returns
     * null and no frame.
     */
    fun openSwitch(switchIndex: Int, type: Int, defaultAddress: Int = DEFAULT_ADDRESS): String? {
        if (switchIndex !in 0..4 || type !in 0..1) return null
        return frame(defaultAddress, H08, zeroData().also {
            it[0] = switchIndex
            it[1] = type
        })
    }

    /**
     * Shares command 08 with openSwitch but sets data byte 3, leaving bytes 0 and 1 at zero.
     */
    fun lightOpen(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, H08, zeroData().also {
        it[3] = 1
    })

    /**
     * With byte 3 at 0 every data byte is zero, so this is byte for byte the frame openSwitch(0,
     * 0) builds for the same address.
     */
    fun lightClose(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, H08, zeroData().also {
        it[3] = 0
    })

    fun openChannel(
        channel: String,
        runMode: Int,
        lightType: Int,
        reverseWiring: Boolean = false,
        boardMaxAisleCount: Int = 100,
    ): String? {
        if (lightType !in 0..2) return null

        // The frame goes to the board derived from the channel, not to a default address; an
        // unparsable or out-of-range channel returns null.
        val target = resolveChannel(channel, normalizeBoardMaxAisleCount(boardMaxAisleCount)) ?: return null
        val motorType = resolveMotorType(target.localIndex, runMode, reverseWiring)
        // The light flag is set only in modes 1, 3, 6, 8 and 10. lightType is range checked but
        // not encoded.
        val light = if (runMode == 1 || runMode == 3 || runMode == 6 || runMode == 8 || runMode == 10) 1 else 0

        // Data bytes 0 to 2 hold the motor index, motor type and light flag; the rest stay zero.
        return frame(target.address, H05, zeroData().also {
            it[0] = target.motorIndex
            it[1] = motorType
            it[2] = light
        })
    }

    /**
     * Sent to broadcast address 0xFF with command FF; the new address (1..3) goes in data byte 0.
     */
    fun setAddress(address: Int): String? {
        if (address !in 1..MAX_ADDRESS) return null
        return frame(0xFF, HFF, zeroData().also { it[0] = address })
    }
}

/*
 * Builds the hex command frames sent to a serial mainboard. Each public method checks its inputs
 * and fills a 16-entry data block. It then passes the block to frame, which writes a one-byte
 * address, a two-character command code, the data padded or cut to 16 bytes and a CRC16, and
 * returns the result in upper case. Channel strings are first split into a board address and a
 * motor index by resolveChannel. A method returns null instead of a frame when its input is out of
 * range.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.m109

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils

object M109CommandBuilder {

    data class ChannelTarget(
        val address: Int,
        val motorIndex: Int
    )

    private const val DATA_LENGTH = 16
    private const val MAX_CURRENT_BUSINESS_INDEX = 89
    private const val DEFAULT_ADDRESS = 0x01

    const val H01 = "01"
    const val H03 = "03"
    const val H05 = "05"
    const val H07 = "07"
    const val H08 = "08"
    const val H2B = "2B"
    const val H0B = "0B"
    const val H0C = "0C"
    const val H0D = "0D"

    fun readVersion(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, H01)

    fun readSpring(channel: String): String? {
        val target = resolveChannel(channel) ?: return null
        return frame(target.address, H03)
    }

    fun openChannel(channel: String, chType: Int, lightType: Int): String? {
        if (lightType !in 0..2) return null
        val target = resolveChannel(channel) ?: return null
        // A chType of 2 selects motor type 0x08 with lock time 1; any other chType selects 0x03
        // with lock time 0.
        val motorType = if (chType == 2) 0x08 else 0x03
        val lockTime = if (chType == 2) 0x01 else 0x00
        return motorRunFrame(
            address = target.address,
            motorIndex = target.motorIndex,
            motorType = motorType,
            lightType = lightType,
            lockTime = lockTime
        )
    }

    fun readTemp(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, H07)

    fun lightOpen(defaultAddress: Int = DEFAULT_ADDRESS): String {
        val data = zeroData().apply { this[0] = 1 }
        return frame(defaultAddress, H0B, data)
    }

    fun lightClose(defaultAddress: Int = DEFAULT_ADDRESS): String {
        val data = zeroData().apply { this[0] = 0 }
        return frame(defaultAddress, H0B, data)
    }

    fun lightRead(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, H0C)

    fun lightReadCount(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, H0D)

    fun openSwitch(switchIndex: Int, type: Int, defaultAddress: Int = DEFAULT_ADDRESS): String? {
        // Switch indexes 0..6 and types 0..1 are accepted; anything else yields null, so no frame
        // is built.
        if (switchIndex !in 0..6 || type !in 0..1) return null
        val data = zeroData().apply {
            this[0] = switchIndex
            this[1] = type
        }
        return frame(defaultAddress, H08, data)
    }

    fun readLayerSwitch(defaultAddress: Int = DEFAULT_ADDRESS, layer: Int = 0): String? {
        if (layer !in 0..9) return null
        val data = zeroData().apply { this[0] = layer }
        return frame(defaultAddress, H2B, data)
    }

    fun resolveAddress(address: String?): Int {
        val trimmed = address?.trim().orEmpty()
        if (trimmed.isEmpty()) return DEFAULT_ADDRESS
        // Decimal is tried first, so "10" parses as 10 and then normalizes to address 1, while
        // "0x0A" parses as hex 10; text that parses neither way gives the default.
        val parsed = trimmed.toIntOrNull()
            ?: trimmed.removePrefix("0x").removePrefix("0X").toIntOrNull(16)
            ?: return DEFAULT_ADDRESS
        return normalizeAddress(parsed)
    }

    private fun resolveChannel(channel: String): ChannelTarget? {
        val businessIndex = channel.trim().toIntOrNull() ?: return null
        // For example, "312" gives address 3 and motor business index 12, hence motorIndex 2.
        // "305" is rejected because 5 is below 10, and "912" is rejected because 9 is above 8.
        val addressByte = businessIndex / 100
        val motorBusinessIndex = businessIndex % 100

        if (addressByte !in 1..8) return null
        if (motorBusinessIndex !in 10..99) return null

        return ChannelTarget(
            address = addressByte,
            motorIndex = motorBusinessIndex - 10
        )
    }

    private fun motorRunFrame(
        address: Int,
        motorIndex: Int,
        motorType: Int,
        lightType: Int,
        lockTime: Int
    ): String {
        val data = zeroData().apply {
            this[0] = motorIndex
            this[1] = motorType
            this[2] = lightType.coerceIn(0, 2)
            this[3] = 0
            this[6] = lockTime
        }
        return frame(address, H05, data)
    }

    private fun zeroData(): IntArray = IntArray(DATA_LENGTH)

    /**
     * Without data, the frame is the address byte, the command code and 16 zero bytes before the
     * CRC.
     */
    private fun frame(address: Int, command: String, data: IntArray = zeroData()): String {
        val sb = StringBuilder()
        sb.append(byteHex(normalizeAddress(address)))
        sb.append(command)
        data.take(DATA_LENGTH).forEach { sb.append(byteHex(it)) }
        // Pads with zero bytes when the block is shorter than 16 entries; longer blocks were
        // already cut off by take.
        repeat(DATA_LENGTH - data.size.coerceAtMost(DATA_LENGTH)) {
            sb.append("00")
        }
        // The CRC covers the address, command and data bytes, and its hex text is appended after
        // them.
        val crc = CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(sb.toString())))
        return (sb.toString() + crc).uppercase()
    }

    // Addresses outside 1..8 fall back to the default address.
    private fun normalizeAddress(address: Int): Int {
        return if (address in 1..8) address else DEFAULT_ADDRESS
    }

    /**
     * Keeps only the low byte, so 256 is written as "00" and -1 as "FF".
     */
    private fun byteHex(value: Int): String = String.format("%02X", value and 0xFF)
}

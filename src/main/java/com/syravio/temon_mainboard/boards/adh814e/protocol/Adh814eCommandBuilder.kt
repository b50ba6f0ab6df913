/*
 * Builds uppercase hex command frames for the ADH814E board. Each public method checks its inputs,
 * chooses a command code and payload, and passes them to frame, which puts the two-digit address
 * first and appends a CRC16 computed over the hex body. openChannel first uses resolveChannel to
 * map a one-based vend channel onto a board address and a motor index. An invalid control address
 * makes the fixed-address methods throw, while openChannel and writeConfig return null for bad
 * input.
 */
package com.syravio.temon_mainboard.boards.adh814e.protocol

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import com.syravio.temon_mainboard.core.Adh815ConfigItem

internal object Adh814eCommandBuilder {
    private const val DEFAULT_ADDRESS = 1
    private const val MAX_VEND_CHANNEL = 240

    data class ChannelTarget(
        val address: Int,
        val motorIndex: Int,
    )

    /**
     * Only the low three bits of relayMask are sent, so a mask of 0x0F goes out as 07.
     */
    fun poll(address: Int = DEFAULT_ADDRESS, relayMask: Int = 0): String {
        return frame(resolveAddress(address), "03", relayStateBytes(relayMask))
    }

    /**
     * Returns null when the channel is not a number, is outside 1..240, or maps to an address
     * outside VEND_ADDRESS_RANGE.
     */
    fun openChannel(channel: String, boardMaxAisleCount: Int = 100): String? {
        val target = resolveChannel(channel, boardMaxAisleCount) ?: return null
        return frame(target.address, "05", byteHex(target.motorIndex))
    }

    fun readVersion(address: Int = DEFAULT_ADDRESS): String {
        return frame(resolveAddress(address), "01")
    }

    fun openConfig(address: Int): String {
        return frame(resolveAddress(address), "30")
    }

    fun writeConfig(
        address: Int,
        item: Adh815ConfigItem,
        value: Int,
    ): String? {
        // The range is checked here so that a bad address returns null instead of triggering the
        // exception in resolveAddress.
        if (address !in Adh814eProtocol.CONTROL_ADDRESS_RANGE) return null
        // Only TWO_WIRE_MOTOR_THRESHOLD is encoded, and its value must be 1..99, sent as one byte;
        // every other item returns null.
        return when (item) {
            Adh815ConfigItem.TWO_WIRE_MOTOR_THRESHOLD -> {
                if (value !in 1..99) return null
                frame(resolveAddress(address), "31", byteHex(value))
            }
            else -> null
        }
    }

    fun restart(address: Int = DEFAULT_ADDRESS): String {
        return frame(resolveAddress(address), "06")
    }

    private fun resolveChannel(channel: String, boardMaxAisleCount: Int): ChannelTarget? {
        val channelNo = channel.trim().toIntOrNull() ?: return null
        // A board size outside 1..255 falls back to 100 aisles per address.
        val maxAisle = boardMaxAisleCount.takeIf { it in 1..255 } ?: 100
        if (channelNo !in 1..MAX_VEND_CHANNEL) return null
        val index = channelNo - 1
        // For example, channel 150 with 100 aisles gives index 149, which becomes address 2 and
        // motorIndex 49.
        val address = index / maxAisle + 1
        if (address !in Adh814eProtocol.VEND_ADDRESS_RANGE) return null
        val motorIndex = index % maxAisle
        if (motorIndex !in 0..255) return null
        return ChannelTarget(
            address = address,
            motorIndex = motorIndex,
        )
    }

    private fun frame(address: Int, command: String, payload: String = ""): String {
        // The address is formatted as two hex digits, and the command and payload are already hex,
        // so HexToByteArr can turn the whole body into bytes for the CRC.
        val body = String.format("%02X", address) + command + payload
        val crc = CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(body)))
        return (body + crc).uppercase()
    }

    private fun relayStateBytes(value: Int): String {
        return String.format("%02X", value and 0b111)
    }

    private fun byteHex(value: Int): String {
        return String.format("%02X", value and 0xff)
    }

    /**
     * Throws IllegalArgumentException for any address outside CONTROL_ADDRESS_RANGE.
     */
    fun resolveAddress(address: Int): Int {
        return address.takeIf { it in Adh814eProtocol.CONTROL_ADDRESS_RANGE }
            ?: throw IllegalArgumentException("ADH814E control address must be in ${Adh814eProtocol.CONTROL_ADDRESS_RANGE}")
    }
}

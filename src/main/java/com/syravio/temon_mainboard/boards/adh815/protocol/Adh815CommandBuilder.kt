/*
 * Builds uppercase hex command frames for a serial board: one address byte, a two-digit command
 * code, an optional payload, then a CRC16 suffix computed over the decoded bytes of that prefix.
 * Every public builder funnels into frame, which keeps the address in 1..3 and otherwise falls
 * back to address 1. Channel-based builders first split a 1-based channel number into a board
 * address and a motor index. Builders that check their input return null instead of a frame.
 */
package com.syravio.temon_mainboard.boards.adh815.protocol

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import com.syravio.temon_mainboard.core.Adh815ConfigItem
import com.syravio.temon_mainboard.core.Adh815HardwareConfig

object Adh815CommandBuilder {

    private const val DEFAULT_ADDRESS = 1

    /**
     * The payload has to be whole hex bytes for HexToByteArr to decode it. For example, address 2
     * with command 05 gives the prefix 0205, and the CRC is appended after that.
     */
    fun frame(address: Int, command: String, payload: String = ""): String {
        val prefix = byteHex(resolveAddress(address)) + command.uppercase() + payload.uppercase()
        val crc = CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(prefix))
        return (prefix + CRC16Util.getCrc(crc)).uppercase()
    }

    fun readVersion(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, "01")

    fun readSpring(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, "03")

    fun readConfig(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, "A0")

    fun readTemp(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, "04")

    fun setTemp(defaultAddress: Int = DEFAULT_ADDRESS, type: Int, value: Int): String? {
        // The type is written as two decimal digits, not hex, so type 12 becomes "12". The value
        // is written as a 16-bit two's-complement number, so -1 becomes FFFF.
        if (type !in 0..99 || value !in Short.MIN_VALUE.toInt()..Short.MAX_VALUE.toInt()) return null
        return frame(defaultAddress, "04", decimalByteHex(type) + shortHex(value))
    }

    fun light(defaultAddress: Int = DEFAULT_ADDRESS, enabled: Boolean): String =
        frame(defaultAddress, "07", if (enabled) "01" else "00")

    fun openChannel(channel: String, boardMaxAisleCount: Int = 100): String? {
        // With the default of 100 channels per board, channel "105" resolves to address 2 and
        // motor index 4.
        val target = resolveChannel(channel, normalizeBoardMaxAisleCount(boardMaxAisleCount)) ?: return null
        return frame(target.address, "05", byteHex(target.motorIndex))
    }

    fun openMergedChannel(
        channel: String,
        peerChannel: String? = null,
        boardMaxAisleCount: Int = 100
    ): String? {
        val normalizedMax = normalizeBoardMaxAisleCount(boardMaxAisleCount)
        val source = resolveChannel(channel, normalizedMax) ?: return null
        // A missing or unparsable peer falls back to the source, so the payload then repeats the
        // same motor index. A pair whose channels sit on different boards is rejected.
        val target = peerChannel?.let { resolveChannel(it, normalizedMax) } ?: source
        if (source.address != target.address) return null
        return frame(
            source.address,
            "15",
            byteHex(source.motorIndex) + byteHex(target.motorIndex)
        )
    }

    fun writeConfig(defaultAddress: Int = DEFAULT_ADDRESS, item: Adh815ConfigItem, value: Int): String? {
        if (value !in 0..255) return null
        // The run mode must also be one of RUN_MODES. The other items are only limited to a single
        // byte.
        if (item == Adh815ConfigItem.RUN_MODE && value !in Adh815HardwareConfig.RUN_MODES) return null
        val command = when (item) {
            Adh815ConfigItem.RUN_MODE -> "21"
            Adh815ConfigItem.LINE_SEQUENCE -> "33"
            Adh815ConfigItem.TWO_WIRE_MOTOR_THRESHOLD -> "31"
            Adh815ConfigItem.POSITIVE_NEGATIVE -> "35"
        }
        // The run mode is sent as two bytes, with 00 as the second byte, which matches the
        // four-digit form that writeRunMode accepts.
        val payload = if (item == Adh815ConfigItem.RUN_MODE) byteHex(value) + "00" else byteHex(value)
        return frame(defaultAddress, command, payload)
    }

    fun readRunMode(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, "20")

    fun writeRunMode(defaultAddress: Int = DEFAULT_ADDRESS, modeHex: String): String? {
        val normalized = modeHex.trim().uppercase()
        // The input must be exactly two bytes written as four hex digits once trimmed.
        if (!normalized.matches(Regex("[0-9A-F]{4}"))) return null
        return frame(defaultAddress, "21", normalized)
    }

    /**
     * Restart sends the same command 06 frame as ack.
     */
    fun restart(defaultAddress: Int = DEFAULT_ADDRESS): String = ack(defaultAddress)

    fun ack(defaultAddress: Int = DEFAULT_ADDRESS): String = frame(defaultAddress, "06")

    fun dropDetection(defaultAddress: Int = DEFAULT_ADDRESS, enabled: Boolean): String =
        frame(defaultAddress, "18", (if (enabled) "80" else "00") + "00")

    fun dropDetectionConfig(defaultAddress: Int = DEFAULT_ADDRESS, enabled: Boolean): String =
        writeRunMode(defaultAddress, (if (enabled) "80" else "00") + "00")
            ?: frame(defaultAddress, "21", (if (enabled) "80" else "00") + "00")

    // Maps a 1-based channel number to a board address (1..3) and a motor index on that board.
    private fun resolveChannel(channel: String, boardMaxAisleCount: Int): ChannelTarget? {
        val channelNo = channel.trim().toIntOrNull() ?: return null
        if (channelNo <= 0 || boardMaxAisleCount <= 0) return null
        // Channel 250 with 100 per board gives address 3 and motor index 49. Channel 301 gives
        // address 4, which is rejected.
        val address = ((channelNo - 1) / boardMaxAisleCount) + 1
        if (address !in 1..3) return null
        val motorIndex = (channelNo - 1) % boardMaxAisleCount
        if (motorIndex !in 0..255) return null
        return ChannelTarget(address = address, motorIndex = motorIndex)
    }

    /**
     * Values outside 1..255, such as 0 or 300, become 100.
     */
    private fun normalizeBoardMaxAisleCount(boardMaxAisleCount: Int): Int =
        if (boardMaxAisleCount in 1..255) boardMaxAisleCount else 100

    private fun resolveAddress(address: Int): Int =
        if (address in 1..3) address else DEFAULT_ADDRESS

    fun resolveAddress(address: String?): Int {
        val text = address?.trim().orEmpty()
        if (text.isEmpty()) return DEFAULT_ADDRESS
        // Decimal is tried first and hex second, so "0x02" resolves to 2. "10" fails both range
        // checks, as 10 and 16, and resolves to 1.
        return text.toIntOrNull()
            ?.takeIf { it in 1..3 }
            ?: text.removePrefix("0x").removePrefix("0X").toIntOrNull(16)?.takeIf { it in 1..3 }
            ?: DEFAULT_ADDRESS
    }

    /**
     * Only the low byte is kept, so 300 becomes 2C.
     */
    private fun byteHex(value: Int): String = value.and(0xFF).toString(16).padStart(2, '0').uppercase()

    /**
     * This writes decimal digits and never hex, so 7 becomes "07".
     */
    private fun decimalByteHex(value: Int): String = value.toString().padStart(2, '0')

    /**
     * Only the low 16 bits are kept, so -2 becomes FFFE.
     */
    private fun shortHex(value: Int): String = value.and(0xFFFF).toString(16).padStart(4, '0').uppercase()

    data class ChannelTarget(val address: Int, val motorIndex: Int)
}

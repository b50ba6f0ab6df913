/*
 * Builds hex command frames for the mainboard. Each public method fills a 16-entry data array with
 * its fields and passes it to frame. frame gets the plain frame from M101JCommandBuilder.frame
 * and, in SALTED mode, passes it through S102SaltedCrcCommandBuilder.salted. Methods that take a
 * channel string first split the 1-based channel into a board address and a motor index on that
 * board. Methods that return String? return null when the channel, config or arguments cannot be
 * encoded.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.s102

import com.syravio.temon_base.helper.serial.mainboard.core.M102HardwareConfig
import com.syravio.temon_base.helper.serial.mainboard.protocols.m101j.M101JCommandBuilder

object M102SaltedCrcCommandBuilder {
    /**
     * Command codes go into the frame's second byte. M102SaltedCrcParser checks replies against
     * these same constants, so changing one changes both sides.
     */
    const val H01 = "01"
    const val H03 = "03"
    const val H05 = "05"
    const val H07 = "07"
    const val H08 = "08"
    const val H10 = "10"

    private const val DEFAULT_ADDRESS = 1
    /**
     * Channels that resolve to a board address above this value are rejected, so only boards 1..3
     * can be reached by channel number.
     */
    private const val MAX_ADDRESS = 3
    private const val DATA_LENGTH = 16

    data class ChannelTarget(
        val address: Int,
        val motorIndex: Int
    )

    fun readVersion(
        defaultAddress: Int = DEFAULT_ADDRESS,
        crcMode: M102CrcMode = M102CrcMode.SALTED
    ): String = frame(defaultAddress, H01, crcMode = crcMode)

    fun readSpring(
        defaultAddress: Int = DEFAULT_ADDRESS,
        crcMode: M102CrcMode = M102CrcMode.SALTED
    ): String = frame(defaultAddress, H03, crcMode = crcMode)

    /**
     * Only the resolved board address is used here. The motor index is discarded, so every channel
     * on one board yields the same frame.
     */
    fun readSpring(
        channel: String,
        boardMaxAisleCount: Int = 100,
        crcMode: M102CrcMode = M102CrcMode.SALTED
    ): String? {
        val target = resolveChannel(channel, normalizeBoardMaxAisleCount(boardMaxAisleCount)) ?: return null
        return frame(target.address, H03, crcMode = crcMode)
    }

    fun lightClose(
        defaultAddress: Int = DEFAULT_ADDRESS,
        crcMode: M102CrcMode = M102CrcMode.SALTED
    ): String {
        val data = zeroData()
        // Data byte 3 carries the light state: 0x00 here and 0x01 in lightOpen.
        // M102SaltedCrcParser.parseLight reads back this same position.
        data[3] = 0x00
        return frame(defaultAddress, H08, data, crcMode)
    }

    fun lightOpen(
        defaultAddress: Int = DEFAULT_ADDRESS,
        crcMode: M102CrcMode = M102CrcMode.SALTED
    ): String {
        val data = zeroData()
        data[3] = 0x01
        return frame(defaultAddress, H08, data, crcMode)
    }

    fun openChannel(
        channel: String,
        config: M102HardwareConfig,
        boardMaxAisleCount: Int = 100,
        reverseWiring: Boolean = false,
        crcMode: M102CrcMode = M102CrcMode.SALTED
    ): String? {
        // All checks run before the frame is built. Any config byte that comes back null aborts
        // the whole command with null. Data bytes 4 and 6..15 stay zero.
        val target = resolveChannel(channel, normalizeBoardMaxAisleCount(boardMaxAisleCount)) ?: return null
        if (!config.isValid()) return null
        val data = zeroData()
        data[0] = target.motorIndex
        data[1] = config.motorTypeByte(reverseWiring) ?: return null
        data[2] = config.lightCurtainByte() ?: return null
        data[3] = if (config.usesMicroSwitchDelay()) config.microSwitchDelay else 0
        data[5] = config.motorTimeoutByte() ?: return null
        return frame(target.address, H05, data, crcMode)
    }

    fun openSwitch(
        switchIndex: Int,
        type: Int,
        defaultAddress: Int = DEFAULT_ADDRESS,
        crcMode: M102CrcMode = M102CrcMode.SALTED
    ): String? {
        // A switch index outside 0..4 or a type outside 0..1 returns null. Valid values are sent
        // under H08, the same command as the light frames.
        if (switchIndex !in 0..4 || type !in 0..1) return null
        val data = zeroData()
        data[0] = switchIndex
        data[1] = type
        return frame(defaultAddress, H08, data, crcMode)
    }

    fun readHumidity(
        defaultAddress: Int = DEFAULT_ADDRESS,
        crcMode: M102CrcMode = M102CrcMode.SALTED
    ): String = frame(defaultAddress, H10, crcMode = crcMode)

    fun readTemp(
        defaultAddress: Int = DEFAULT_ADDRESS,
        crcMode: M102CrcMode = M102CrcMode.SALTED
    ): String = frame(defaultAddress, H07, crcMode = crcMode)

    private fun zeroData(): IntArray = IntArray(DATA_LENGTH) { 0x00 }

    private fun frame(
        address: Int,
        command: String,
        data: IntArray = zeroData(),
        crcMode: M102CrcMode
    ): String {
        // Both modes start from the same plain frame. SALTED only post-processes its text.
        val plain = M101JCommandBuilder.frame(address, command, data)
        return when (crcMode) {
            M102CrcMode.PLAIN -> plain
            M102CrcMode.SALTED -> S102SaltedCrcCommandBuilder.salted(plain)
        }
    }

    private fun normalizeBoardMaxAisleCount(boardMaxAisleCount: Int): Int {
        // Values outside 1..255, including zero and negatives, fall back to 100. Because of this,
        // resolveChannel never sees a non-positive count from these callers.
        return if (boardMaxAisleCount in 1..0xFF) boardMaxAisleCount else 100
    }

    /**
     * 将从 1 开始的主表通道号拆分为板地址（1..MAX_ADDRESS）和该板上从 0 开始的 motor index，
     * 每块板容纳 boardMaxAisleCount 个通道。
     */
    private fun resolveChannel(
        channel: String,
        boardMaxAisleCount: Int
    ): ChannelTarget? {
        val channelNumber = channel.trim().toIntOrNull() ?: return null
        if (channelNumber <= 0 || boardMaxAisleCount <= 0) return null
        val zeroBased = channelNumber - 1
        // Example with 100 per board: channel "150" gives zeroBased 149, address 2 and motorIndex
        // 49. Channel "301" gives address 4, which is rejected.
        val address = zeroBased / boardMaxAisleCount + 1
        if (address !in 1..MAX_ADDRESS) return null
        val motorIndex = zeroBased % boardMaxAisleCount
        // motorIndex is always below boardMaxAisleCount. After normalization that count is at most
        // 255, so this check holds for these callers.
        if (motorIndex !in 0..0xFF) return null
        return ChannelTarget(address = address, motorIndex = motorIndex)
    }
}

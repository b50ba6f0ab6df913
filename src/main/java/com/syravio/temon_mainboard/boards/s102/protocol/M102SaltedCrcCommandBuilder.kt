/*
 * Builds M102 command frame strings. Each public method fills a 16-entry data field and picks the
 * target address, then hands both to a private frame step that builds the plain frame and salts it
 * when asked. Channel-based commands turn a 1-based channel number into a cabinet address 1..3 and
 * a zero-based motor index, returning null when the channel or parameters are out of range.
 * Address-based commands use address 1 unless told otherwise. Every public method defaults to
 * salted CRC, so callers needing plain framing must pass the mode explicitly.
 */
package com.syravio.temon_mainboard.boards.s102.protocol

import com.syravio.temon_mainboard.boards.m101j.protocol.M101JCommandBuilder
import com.syravio.temon_mainboard.core.M102HardwareConfig

/**
 * M102 周边的 CRC 命令组帧工具。
 *
 * 与 [M101JCommandBuilder] 的区别：
 * - [M102CrcMode.PLAIN] 直接使用 [M101JCommandBuilder] 组出的帧；
 * - [M102CrcMode.SALTED] 在其基础上再经 [S102SaltedCrcCommandBuilder] 加盐处理（对整帧生效）。
 */
object M102SaltedCrcCommandBuilder {

    /**
     * Address used by commands that take no channel, and the base added to a channel's address
     * offset.
     */
    private const val DEFAULT_ADDRESS: Int = 1

    /** 16 字节数据域。 */
    private const val DATA_LENGTH: Int = 16

    /**
     * Highest cabinet address a channel may resolve to, so channels beyond three times the aisle
     * count are rejected.
     */
    private const val MAX_ADDRESS: Int = 3

    /**
     * Command codes passed to the frame builder, one for each command method below.
     */
    const val H01: String = "01"
    const val H03: String = "03"
    const val H05: String = "05"
    const val H07: String = "07"
    const val H08: String = "08"
    const val H10: String = "10"

    /**
     * Cabinet address and zero-based motor position that a channel number resolves to.
     */
    data class ChannelTarget(
        val address: Int,
        val motorIndex: Int,
    )

    /**
     * Aisle counts outside 1..255 fall back to 100, so both 0 and 300 become 100.
     */
    private fun normalizeBoardMaxAisleCount(boardMaxAisleCount: Int): Int =
        boardMaxAisleCount.takeIf { it in 1..255 } ?: 100

    /**
     * With 100 aisles per board, channel "205" gives zero-based 204, offset 2, address 3 and motor
     * 4. Channel "301" gives address 4 and returns null, as do "0", "-5" and non-numeric text.
     */
    private fun resolveChannel(channel: String, boardMaxAisleCount: Int): ChannelTarget? {
        val channelNumber = channel.trim().toIntOrNull() ?: return null
        if (channelNumber <= 0 || boardMaxAisleCount <= 0) {
            return null
        }

        val zeroBased = channelNumber - 1
        val addressOffset = zeroBased / boardMaxAisleCount
        if (addressOffset + DEFAULT_ADDRESS !in DEFAULT_ADDRESS..MAX_ADDRESS) {
            return null
        }

        val motorZeroBased = zeroBased % boardMaxAisleCount
        val motorIndex = motorZeroBased
        // motorIndex is always below the aisle count, so it stays within 0..255 when the count has
        // been normalized.
        return motorIndex.takeIf { it in 0..255 }?.let {
            ChannelTarget(
                address = addressOffset + DEFAULT_ADDRESS,
                motorIndex = it,
            )
        }
    }

    private fun zeroData(): IntArray = IntArray(DATA_LENGTH)

    private fun frame(
        address: Int,
        command: String,
        data: IntArray = zeroData(),
        crcMode: M102CrcMode,
    ): String {
        // The plain frame is always built first, and salting works on that finished frame.
        val plainFrame = M101JCommandBuilder.frame(address, command, data)
        return when (crcMode) {
            M102CrcMode.PLAIN -> plainFrame
            M102CrcMode.SALTED -> S102SaltedCrcCommandBuilder.salted(plainFrame)
        }
    }

    /** 01 固件版本查询。 */
    fun readVersion(
        defaultAddress: Int = DEFAULT_ADDRESS,
        crcMode: M102CrcMode = M102CrcMode.SALTED,
    ): String = frame(defaultAddress, H01, crcMode = crcMode)

    /** 03 按通道号推导柜体地址后查询。 */
    fun readSpring(
        channel: String,
        boardMaxAisleCount: Int = 100,
        crcMode: M102CrcMode = M102CrcMode.SALTED,
    ): String? {
        // Returns null when the channel cannot be resolved, so no frame is built for an unknown
        // cabinet.
        val target = resolveChannel(channel, normalizeBoardMaxAisleCount(boardMaxAisleCount)) ?: return null
        return frame(target.address, H03, crcMode = crcMode)
    }

    /** 03 按地址查询。 */
    fun readSpring(
        defaultAddress: Int = DEFAULT_ADDRESS,
        crcMode: M102CrcMode = M102CrcMode.SALTED,
    ): String = frame(defaultAddress, H03, crcMode = crcMode)

    /** 05 出货。 */
    fun openChannel(
        channel: String,
        config: M102HardwareConfig,
        boardMaxAisleCount: Int = 100,
        crcMode: M102CrcMode = M102CrcMode.SALTED,
    ): String? {
        val target = resolveChannel(channel, normalizeBoardMaxAisleCount(boardMaxAisleCount)) ?: return null
        // An invalid config produces no frame, and this check runs before any data byte is
        // written.
        if (!config.isValid()) return null
        // The returns inside also leave openChannel itself with null when the config cannot encode
        // motor type, light curtain or motor timeout. Bytes 4 and 7..15 stay zero.
        val data = IntArray(DATA_LENGTH).also { d ->
            d[0] = target.motorIndex
            d[1] = config.motorTypeByte()
                ?: return null
            d[2] = config.lightCurtainByte()
                ?: return null
            // 仅在使用微动开关延时时写入延时值，否则为 0。
            d[3] = if (config.usesMicroSwitchDelay()) config.microSwitchDelay else 0
            d[5] = config.motorTimeoutByte()
                ?: return null
            d[6] = config.actionTimeByte()
        }
        // The frame goes to the cabinet address resolved from the channel, not to the default
        // address.
        return frame(target.address, H05, data, crcMode)
    }

    /** 07 读温度。 */
    fun readTemp(
        defaultAddress: Int = DEFAULT_ADDRESS,
        crcMode: M102CrcMode = M102CrcMode.SALTED,
    ): String = frame(defaultAddress, H07, crcMode = crcMode)

    /**
     * 08 设置开关控制。
     *
     * data[0]: 开关索引（0..6）
     * data[1]: 类型（0..1）
     */
    fun openSwitch(switchIndex: Int, type: Int, defaultAddress: Int = DEFAULT_ADDRESS, crcMode: M102CrcMode = M102CrcMode.SALTED): String? {
        // An out-of-range switch index or type yields null instead of a frame.
        if (switchIndex !in 0 until 7 || type !in 0..1) return null
        val data = IntArray(DATA_LENGTH).also { data ->
            data[0] = switchIndex
            data[1] = type
        }
        return frame(defaultAddress, H08, data, crcMode)
    }

    /** 08 关闭照明灯。 */
    fun lightClose(defaultAddress: Int = DEFAULT_ADDRESS, crcMode: M102CrcMode = M102CrcMode.SALTED): String {
        // Differs from lightOpen only in data byte 3, left at 0 here, so all 16 data bytes are
        // zero.
        val data = IntArray(DATA_LENGTH).also { data ->
            data[3] = 0
        }
        return frame(defaultAddress, H08, data, crcMode)
    }

    /** 08 开启照明灯。 */
    fun lightOpen(defaultAddress: Int = DEFAULT_ADDRESS, crcMode: M102CrcMode = M102CrcMode.SALTED): String {
        val data = IntArray(DATA_LENGTH).also { data ->
            data[3] = 1
        }
        return frame(defaultAddress, H08, data, crcMode)
    }

    /** 10 读湿度。 */
    fun readHumidity(
        defaultAddress: Int = DEFAULT_ADDRESS,
        crcMode: M102CrcMode = M102CrcMode.SALTED,
    ): String = frame(defaultAddress, H10, crcMode = crcMode)
}

/*
 * Builds LB bus command frames as strings and returns null whenever an argument or the resulting
 * address is out of range. Channel-based commands first route a 1-based channel number through
 * resolveChannel to a bus address and a 0-based motor index. Address-based commands add the
 * layout's address offset instead. Every path ends in frame, which checks the bus address against
 * VALID_ADDRESSES and passes a 16-value data block to LbFrameCodec.encode with the layout's CRC
 * flag.
 */
package com.syravio.temon_mainboard.boards.lb

/**
 * LB 常用查询和控制命令构建器。
 */
internal object LbCommandBuilder {

    /**
     * Two logical boards; this bounds writeOutput's address and the highest address index
     * resolveChannel accepts.
     */
    const val MAX_ADDRESS = 2

    const val QUERY_ID = 0x01

    const val QUERY_STATUS = 0x03

    const val START_VEND = 0x05

    const val READ_TEMPERATURE = 0x07

    const val WRITE_OUTPUT = 0x08

    /** 允许的总线地址（1/2，以及偏移 10 后的 11/12）。 */
    val VALID_ADDRESSES = setOf(0x01, 0x02, 0x0B, 0x0C)

    /** 读取版本（查询 ID）。 */
    fun readVersion(
        address: Int = 1,
        layout: LbChannelLayout = LbChannelLayout.MODERN_160,
    ): String? = frame(address + layout.addressOffset, QUERY_ID, layout = layout)

    /** 写入输出口状态。 */
    fun writeOutput(
        address: Int,
        outputIndex: Int,
        state: Int,
        layout: LbChannelLayout = LbChannelLayout.MODERN_160,
    ): String? {
        // address 1/2 是逻辑板地址，layout.addressOffset 映射到实际总线地址。
        if (address !in 1..MAX_ADDRESS || outputIndex !in 0..6 || state !in 0..1) return null

        // Only the first two of the 16 data values are set; the rest stay zero.
        val data = IntArray(16)

        data[0] = outputIndex

        data[1] = state

        return frame(address + layout.addressOffset, WRITE_OUTPUT, data, layout)
    }

    /** 生成开启指定通道的出货指令。 */
    fun openChannel(
        channel: String,
        controlType: Int,
        infraredMode: Int,
        actionTime: Int,
        boardCapacity: Int = 0,
        layout: LbChannelLayout = LbChannelLayout.MODERN_160,
    ): String? {
        // controlType 为取货类型 0..9，由 resolveChannelType 转换为通道类型。
        if (controlType !in 0..9 || infraredMode !in 0..2 || actionTime !in 0..100) return null

        val target = resolveChannel(channel, boardCapacity, layout) ?: return null

        val data = IntArray(16)

        data[0] = target.motorIndex

        // The channel type uses the 1-based channel number within the address, so motorIndex 60
        // (local channel 61) with controlType 0 gives type 0 instead of 2.
        data[1] = resolveChannelType(controlType, target.motorIndex + 1)

        data[2] = infraredMode

        data[6] = actionTime

        return frame(target.address, START_VEND, data, layout)
    }

    /** 查询指定通道所在地址的状态。 */
    fun readSpring(
        channel: String,
        boardCapacity: Int = 0,
        layout: LbChannelLayout = LbChannelLayout.MODERN_160,
    ): String? {
        val target = resolveChannel(channel, boardCapacity, layout) ?: return null
        return frame(target.address, QUERY_STATUS, layout = layout)
    }

    /** 读取主板温度。 */
    fun readTemperature(
        address: Int = 1,
        layout: LbChannelLayout = LbChannelLayout.MODERN_160,
    ): String? = frame(address + layout.addressOffset, READ_TEMPERATURE, layout = layout)

    /** 以空数据为给定总线地址生成命令帧。 */
    internal fun frameForAddress(
        address: Int,
        command: Int,
        layout: LbChannelLayout,
    ): String? = frame(address, command, layout = layout)

    /**
     * 通道编号到总线地址和 motorIndex 的路由。
     *
     * 通道号无法解析、不大于 0 或地址越界时返回 null。
     */
    internal fun resolveChannel(
        channel: String,
        boardCapacity: Int,
        layout: LbChannelLayout = LbChannelLayout.MODERN_160,
    ): ChannelTarget? {
        val slot = channel.trim().toIntOrNull() ?: return null

        // 容量不在 1..255 时改用布局默认的每地址通道数
        val capacity = if (boardCapacity in 1..255) boardCapacity else layout.channelsPerAddress

        if (slot <= 0) return null

        val zeroBased = slot - 1

        // Example: MODERN_160 with no capacity given and channel "161" gives zeroBased 160,
        // addressIndex 1 and channelIndex 0, so bus address 2; LEGACY_200 channel "201" gives
        // address 12; MODERN_160 channel "321" gives addressIndex 2 and null.
        val addressIndex = zeroBased / capacity

        val channelIndex = zeroBased % capacity

        return when (addressIndex) {
            in 0..(MAX_ADDRESS - 1) -> ChannelTarget(addressIndex + 1 + layout.addressOffset, channelIndex)
            else -> null
        }
    }

    /** 将取货类型转换为主板通道类型。 */
    internal fun resolveChannelType(controlType: Int, localChannel: Int): Int {
        // localChannel 是地址内的通道号（从 1 开始）。
        return when (controlType) {
            // Type 4 and any unlisted value fall to 0, and several types also fall to 0 beyond a
            // local-channel limit of 60, 40 or 80.
            0 -> if (localChannel <= 60) 2 else 0

            1 -> if (localChannel <= 60) 3 else 0

            2 -> 3

            3 -> 2

            5 -> 1

            6 -> if (localChannel <= 40) 2 else 0

            7 -> if (localChannel <= 40) 3 else 0

            8 -> 8

            9 -> if (localChannel <= 80) 3 else 0

            else -> 0
        }
    }

    private fun frame(
        address: Int,
        command: Int,
        data: IntArray = IntArray(16),
        layout: LbChannelLayout = LbChannelLayout.MODERN_160,
    ): String? {
        // 地址不在允许列表中时不生成帧
        if (address !in VALID_ADDRESSES) return null

        // Reached only for addresses 1, 2, 11 or 12; the layout chooses adjusted or plain CRC.
        return LbFrameCodec.encode(address, command, data, layout.adjustedCrc)
    }

    data class ChannelTarget(
        val address: Int,
        val motorIndex: Int,
    )
}

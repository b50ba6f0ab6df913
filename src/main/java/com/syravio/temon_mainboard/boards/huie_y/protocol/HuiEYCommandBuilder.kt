/*
 * Builds outgoing command frames as uppercase HEX strings. It picks a command byte and, for vend
 * only, a two-byte data area, then passes them to HuiEYFrameCodec.encode, which adds the header,
 * PID, length and checksum. Every builder returns null when the channel, the command or the PID is
 * rejected.
 */
package com.syravio.temon_mainboard.boards.huie_y.protocol

/** HUI E Y 协议帧构建器 */
object HuiEYCommandBuilder {
    const val COMMAND_VEND: Int = 0x31
    const val COMMAND_DOWNSTREAM_SUCCESS: Int = 0x32
    const val COMMAND_DOWNSTREAM_REQUEST: Int = 0x33
    const val COMMAND_PICKUP_ENTRANCE: Int = 0x34

    const val COMMAND_PICKUP: Int = 0x35
    const val COMMAND_FAILURE: Int = 0x37
    const val COMMAND_DOOR_CLOSED: Int = 0x38

    /** 出货: 数据区[十位,个位], 通道1基准且按10递增循环, 通道范围1..255 */
    fun vend(
        pid: Int,
        channel: Int,
    ): String? {
        if (channel !in 1..255) return null

        val index = channel - 1 // 1=0, 10=9, 11=10, 255=254
        val tens = index / 10 // 0..25
        val units = index % 10 + 1 // 1..10

        // Channel 25 gives index 24 and data [2, 5], and HuiEYParser.channel reads that back as
        // 2*10+5 = 25. Channel 10 gives [0, 10], which also reads back as 10.
        return HuiEYFrameCodec.encode(
            pid = pid,
            command = COMMAND_VEND,
            data = intArrayOf(tens, units)
        )
    }

    /** 进货机下游成功运行 */
    fun downstreamSuccess(pid: Int): String? = simple(pid, COMMAND_DOWNSTREAM_SUCCESS)

    /** 进货机下游请求 */
    fun downstreamRequest(pid: Int): String? = simple(pid, COMMAND_DOWNSTREAM_REQUEST)

    /** 汇报进货通道 */
    fun pickupEntrance(pid: Int): String? = simple(pid, COMMAND_PICKUP_ENTRANCE)

    /** 主动进货 */
    fun pickup(pid: Int): String? = simple(pid, COMMAND_PICKUP)

    /** 主控失败通讯 */
    fun failure(pid: Int): String? = simple(pid, COMMAND_FAILURE)

    /** 汇报门关好 */
    fun doorClosed(pid: Int): String? = simple(pid, COMMAND_DOOR_CLOSED)

    fun simple(
        pid: Int,
        command: Int,
    ): String? {
        // Only the six commands that carry no data pass this check. COMMAND_VEND is left out, so a
        // vend frame can only be built through vend with its channel data.
        if (command !in listOf(
                COMMAND_DOWNSTREAM_SUCCESS,
                COMMAND_DOWNSTREAM_REQUEST,
                COMMAND_PICKUP_ENTRANCE,
                COMMAND_PICKUP,
                COMMAND_FAILURE,
                COMMAND_DOOR_CLOSED
            )
        ) {
            return null
        }

        return HuiEYFrameCodec.encode(pid, command)
    }
}

package com.syravio.temon_mainboard.boards.huie_y.protocol

/**
 * HUI E Y 协议帧业务解析器.
 *
 * 当前协议专用于:
 *
 * - 从 0x31 出货命令解析出货通道.
 */
object HuiEYParser {

    /** 从出货帧提取通道: 数据区 [十位, 个位] -> 通道号 */
    fun channel(frame: HuiEYFrame): Int? {
        if (frame.command != HuiEYCommandBuilder.COMMAND_VEND || frame.data.size < 2) return null
        // This reverses vend(): [1,1] gives 11, and [0,10] gives 10.
        return frame.data[0] * 10 + frame.data[1]
    }
}

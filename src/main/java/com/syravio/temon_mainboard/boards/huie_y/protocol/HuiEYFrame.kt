package com.syravio.temon_mainboard.boards.huie_y.protocol

/**
 * HUI E Y 协议单帧
 * 本类仅负责承载分帧结果和解析后的基础字段
 * 具体帧合法性校验、帧字段取值等能力由编解码器统一提供。
 */
data class HuiEYFrame(
    /** 完整帧 HEX(大写) */
    val hex: String,
    /** 完整帧字节数组 */
    val bytes: IntArray,
    /** 目标PID, 字节2~3(FDIC/Target) */
    val pid: Int,
    /** 命令字, 字节8(COMD) */
    val command: Int,
    /** 数据区, 字节9~Len-1(DATA[]) */
    val data: IntArray,
)

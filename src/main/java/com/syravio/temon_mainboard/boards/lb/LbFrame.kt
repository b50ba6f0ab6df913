package com.syravio.temon_mainboard.boards.lb

/** LB 协议解码后的帧。 */
data class LbFrame(
    val address: Int,
    val command: Int,
    val data: IntArray,
    /** 帧的十六进制文本。 */
    val hex: String,
)

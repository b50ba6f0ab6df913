package com.syravio.temon_mainboard.boards.dw105.protocol

/**
 * 单次出货的执行参数。
 *
 * @param runModeByte 运行方式字节
 * @param eyeByte     落货检测 eye 编号
 * @param timeoutMs   等待出货结果的超时毫秒数
 */
internal data class Dw105VendMode(
    val runModeByte: Int,
    val eyeByte: Int,
    val timeoutMs: Int
)

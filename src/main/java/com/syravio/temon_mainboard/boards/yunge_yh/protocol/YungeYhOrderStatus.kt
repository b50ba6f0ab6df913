package com.syravio.temon_mainboard.boards.yunge_yh.protocol

/**
 * 订单查询应答的解析结果：订单是否匹配，以及灯与电机状态。
 */
data class YungeYhOrderStatus(
    val orderMatched: Boolean,
    val light: Int,
    val motor: Int,
)

package com.syravio.temon_mainboard.boards.xj_smart

/**
 * XjSmart 主板配置。
 *
 * 配置中包含主板 ID、逻辑板数量和出货动作时间。
 */
data class XjSmartConfig(
    val boardId: String = "",
    val boardCount: Int = 1,
    val actionTime: Int = 0
)

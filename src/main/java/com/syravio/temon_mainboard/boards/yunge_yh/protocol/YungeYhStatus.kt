/*
 * Parsed board status: two temperatures already divided by ten, plus a cooling mode carrying a
 * display label.
 */
package com.syravio.temon_mainboard.boards.yunge_yh.protocol

data class YungeYhStatus(
    val cabinetTemp: Int,
    val outletTemp: Int,
    val coolMode: CoolMode,
) {
    enum class CoolMode(val label: String) {
        OFF("关闭"),
        COOLING("制冷中"),
        DEFROSTING("除霜中"),
    }
}

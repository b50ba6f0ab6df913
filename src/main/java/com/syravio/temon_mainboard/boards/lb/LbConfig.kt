/*
 * Pairs an LB layout with an action time; construction throws when actionTime leaves 0..100.
 */
package com.syravio.temon_mainboard.boards.lb

/**
 * LB 驱动配置。
 */
data class LbConfig(
    val layout: LbChannelLayout = LbChannelLayout.MODERN_160,
    val actionTime: Int = 0,
) {
    init {
        // actionTime 只允许 0..100
        require(actionTime in 0..100) { "LB action time must be in 0..100" }
    }
}

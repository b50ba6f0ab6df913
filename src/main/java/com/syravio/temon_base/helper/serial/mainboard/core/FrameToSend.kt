package com.syravio.temon_base.helper.serial.mainboard.core

/**
 * 发送帧
 */
data class FrameToSend(
    val hex: String,
    val portRole: PortRole = PortRole.MAIN,
    val delayAfterMs: Long = 0L
)

/*
 * Carries one decoded frame's stamp, address, command, data and source hex.
 */
package com.syravio.temon_mainboard.boards.xj_smart

public data class XjSmartFrame(
    val stamp: XjSmartStamp,
    val address: Int,
    val command: Int,
    val data: IntArray,
    val hex: String,
)

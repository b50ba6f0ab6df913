/*
 * Immutable record of one vend request: channel, order number and serial.
 */
package com.syravio.temon_mainboard.boards.yunge_yh.protocol

data class YungeYhVendOperation(
    val channel: Int,
    val orderNo: String,
    val serial: Int,
)

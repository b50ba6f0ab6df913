/*
 * Decoded frame: hex text, byte values, status and optional error code.
 */
package com.syravio.temon_mainboard.boards.huie_xy.protocol

data class HuiEXYFrame(val hex: String, val bytes: IntArray, val status: Int, val error: Int?)

/*
 * Holds one decoded frame's header fields, its payload without the checksum, and its full hex.
 */
package com.syravio.temon_mainboard.boards.chuanyi.protocol

internal data class ChuanyiFrame(
    val direction: Int,
    val command: Int,
    val data: ByteArray,
    val hex: String,
)

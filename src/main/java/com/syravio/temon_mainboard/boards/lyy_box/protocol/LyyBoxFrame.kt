/*
 * Holds one decoded frame; parameters is body without its leading command byte, and is empty when
 * body has at most one byte.
 */
package com.syravio.temon_mainboard.boards.lyy_box.protocol

data class LyyBoxFrame(
    val length: Int,
    val command: Int,
    val body: ByteArray,
    val hex: String,
) {
    val parameters: ByteArray get() = if (body.size <= 1) ByteArray(0) else body.copyOfRange(1, body.size)
}

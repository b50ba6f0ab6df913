/*
 * Decoded body plus its hex text; address and command are bytes 0 and 1 read as unsigned values,
 * or -1 when absent.
 */
package com.syravio.temon_mainboard.boards.xj112a.protocol

data class Xj112aFrame(val body: ByteArray, val hex: String) {
    val address: Int get() = body.getOrNull(0)?.let { it.toInt() and 0xff } ?: -1
    val command: Int get() = body.getOrNull(1)?.let { it.toInt() and 0xff } ?: -1
}

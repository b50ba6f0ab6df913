/*
 * Holds one frame's hex text and bytes; byte 4 is the command.
 */
package com.syravio.temon_mainboard.boards.huie.protocol

data class HuiEFrame(
    val hex: String,
    val bytes: IntArray
) {
    val command: Int get() = bytes[4]
}

/*
 * Gives a parsed frame's command (byte 3), session (byte 4) and data payload bytes.
 */
package com.syravio.temon_mainboard.boards.fuji.protocol

data class FujiFrame(val hex: String, val bytes: IntArray) {

    val command: Int

        get() = bytes[3]

    val sessionId: Int

        get() = bytes[4]

    val data: IntArray

        get() = bytes.copyOfRange(5, bytes.size - 2)

}

/*
 * Recognises controller frames: handshake and vend acknowledgements, and vend results reported as
 * the first data byte.
 */
package com.syravio.temon_mainboard.boards.chuanyi.protocol

internal object ChuanyiParser {
    // 0xAA marks frames sent from the controller to the host.
    fun isHandshakeAck(frame: ChuanyiFrame): Boolean =
        frame.direction == 0xAA &&
            frame.command == 0xA2 &&
            frame.data.contentEquals(byteArrayOf(1))

    fun isVendAck(frame: ChuanyiFrame): Boolean =
        frame.direction == 0xAA &&
            frame.command == 0x41

    fun vendResult(frame: ChuanyiFrame): Int? {
        // Masking gives 0..255, so byte -1 reads as 255; empty data yields null.
        val result = frame.data.firstOrNull()?.toInt()?.and(0xff) ?: return null
        return if (
            frame.direction == 0xAA &&
            frame.command == 0xE1
        ) result else null
    }
}

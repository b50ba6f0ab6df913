/*
 * Builds host-direction command frames as hex strings through ChuanyiFrameCodec. Channel commands
 * carry the channel byte followed by 0x01, while handshake and reset carry a single 0xFF.
 */
package com.syravio.temon_mainboard.boards.chuanyi.protocol

/**
 * Builds host-direction command frames.
 */
object ChuanyiCommandBuilder {
    const val COMMAND_HANDSHAKE = 0xA2
    const val COMMAND_QUERY = 0xE1
    const val COMMAND_VEND = 0x41
    const val COMMAND_RESET = 0xA1

    fun handshake(): String =
        frame(COMMAND_HANDSHAKE, byteArrayOf(0xFF.toByte()))

    fun query(channel: Int): String? {
        if (channel !in 1..255) {
            return null
        }
        return frame(COMMAND_QUERY, byteArrayOf(channel.toByte(), 0x01))
    }

    fun vend(channel: Int): String? {
        if (channel !in 1..255) {
            return null
        }
        return frame(COMMAND_VEND, byteArrayOf(channel.toByte(), 0x01))
    }

    fun reset(): String =
        frame(COMMAND_RESET, byteArrayOf(0xFF.toByte()))

    /**
     * encode returns null only for a bad direction, a command above 0xFF or more than 255 data
     * bytes, and the fixed inputs here reach none of these; handshake encodes to FF0055A201FFF7.
     */
    private fun frame(command: Int, data: ByteArray): String {
        return requireNotNull(
            ChuanyiFrameCodec.encode(
                direction = ChuanyiFrameCodec.HOST_DIRECTION,
                command = command,
                data = data,
            ),
        )
    }
}

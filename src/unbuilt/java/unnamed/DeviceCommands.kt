/*
 * Builds command frames as strings, each passed through FrameCodec4.encodeFrame with a fixed
 * leading value of 85 and the command code.
 */
package unnamed

object DeviceCommands {
    const val COMMAND_HANDSHAKE = 162
    const val COMMAND_RESET = 161
    const val COMMAND_VEND = 65
    const val COMMAND_QUERY = 225

    fun handshake(): String {
        return execute(162, byteArrayOf(-1))
    }

    fun reset(): String {
        return execute(161, byteArrayOf(-1))
    }

    /**
     * Out-of-range channels return null before encoding, so toByte never truncates.
     */
    fun vend(channel: Int): String? {
        if (channel !in 1..255) {
            return null
        }
        return execute(65, byteArrayOf(channel.toByte(), 1))
    }

    fun queryChannel(channel: Int): String? {
        if (channel !in 1..255) {
            return null
        }
        return execute(225, byteArrayOf(channel.toByte(), 1))
    }

    /**
     * Throws IllegalArgumentException if the encoder returns null.
     */
    fun execute(command: Int, data: ByteArray): String {
        return requireNotNull(FrameCodec4.encodeFrame(85, command, data))
    }
}

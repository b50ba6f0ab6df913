/*
 * Maps a numeric channel string to a board number from 1 to 3, with 80 channels each, and to a
 * local channel. It also builds six-byte hex frames from these numbers. Each frame is a fixed 00
 * FF prefix, then a command byte and its bitwise complement, then a check byte and its complement.
 * The check byte is 0xAA for detection and 0x55 otherwise.
 */
package unnamed

object ChannelCodec {
    const val CHECK_ENABLED = 0xAA
    const val CHECK_DISABLED = 0x55

    private const val MAX_LOCAL_CHANNEL = 80

    fun parseChannel(channel: String): Int? = boardOf(channel)

    fun toHexByte(value: Int): String = "%02X".format(value and 0xFF)

    /**
     * For example, buildFrame(5, 0xAA) gives 00FF05FAAA55, because toHexByte masks each inverted
     * value down to one byte.
     */
    fun buildFrame(commandByte: Int, checkTwo: Int): String =
        buildString {
            append(toHexByte(0x00))
            append(toHexByte(0xFF))
            append(toHexByte(commandByte))
            append(toHexByte(commandByte.inv()))
            append(toHexByte(checkTwo))
            append(toHexByte(checkTwo.inv()))
        }

    fun buildChannelFrame(channel: String, isDetection: Boolean): String? {
        val local = localChannelOf(channel) ?: return null
        return buildFrame(local, if (isDetection) CHECK_ENABLED else CHECK_DISABLED)
    }

    fun buildSecondaryFrame(channel: String, isDetection: Boolean): String? {
        val board = boardOf(channel) ?: return null
        // Boards 1 to 3 give command bytes 0x4F to 0x51, so channel 81 (board 2) gives 0x50.
        return buildFrame(0x4E + board, if (isDetection) CHECK_ENABLED else CHECK_DISABLED)
    }

    fun buildResetFrame(isDetection: Boolean): String =
        buildFrame(0xDC, if (isDetection) CHECK_ENABLED else CHECK_DISABLED)

    fun boardOf(channel: String): Int? = channel.trim().toIntOrNull()?.let {
        if (it <= 0) return@let null
        when {
            it <= MAX_LOCAL_CHANNEL -> 1
            it <= MAX_LOCAL_CHANNEL * 2 -> 2
            it <= MAX_LOCAL_CHANNEL * 3 -> 3
            else -> null
        }
    }

    fun localChannelOf(channel: String): Int? = channel.trim().toIntOrNull()?.let {
        // Wraps every 80, so 81 gives 1 and 80 gives 80. Unlike boardOf, values above 240 still
        // give a number.
        if (it <= 0) null else (it - 1) % MAX_LOCAL_CHANNEL + 1
    }
}

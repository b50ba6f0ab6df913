/*
 * Builds hex-string command frames by appending a two-byte checksum, computed by Crc over the
 * decoded bytes, to a fixed body.
 */
package unnamed

import java.util.Locale

internal object FrameEncoder {
    fun buildChannelFrame(channel: String): String? {
        val channelValue = channel.trim().toIntOrNull() ?: return null
        // Text such as " 12 " gives 12, spliced in as "0C"; non-numbers and values outside 1..255
        // give null.
        if (channelValue !in 1..255) return null
        val body = "02000C01000000${channelValue.toHexByte()}0100000000000003"
        return appendChecksum(body)
    }

    fun buildEndFrame(): String = appendChecksum("02000300000003")

    fun appendChecksum(body: String): String {
        val normalized = body.replace("\\s".toRegex(), "").uppercase(Locale.ROOT)
        val checksum = Crc.compute(HexCodec3.decode(normalized))
        // High byte first: a checksum of 0x1234 appends "1234".
        val suffix = String.format("%02X%02X", (checksum shr 8) and 0xFF, checksum and 0xFF)
        return normalized + suffix
    }

    private fun Int.toHexByte(): String = String.format("%02X", this and 0xFF)
}

/*
 * Builds hex frames by appending a CRC to the payload hex; Crc computes the CRC over the decoded
 * payload bytes.
 */
package unnamed

import java.util.Locale

object FrameBuilder3 {
    /**
     * Only the low byte is formatted, so 256 gives "00" and -1 gives "FF".
     */
    fun toHex2(value: Int): String =
        String.format("%02X", value and 0xFF)

    fun buildHeaderFrame(): String =
        buildFrame("55040103")

    fun buildChannelFrame(channel: String): String? {
        // Channel text "1" becomes index 0 with group 3, and "41" becomes index 40 (hex 28) with
        // group 0; non-numeric text or any value outside 1..255 returns null.
        val dataHex = channel
            .trim()
            .toIntOrNull()
            ?.takeIf { it in 1..255 }
            ?.dec()
            ?.let { channelIndex ->
                val group = if (channelIndex < 40) 3 else 0
                "550B0105${toHex2(channelIndex)}${toHex2(group)}0000000000"
            }
            ?: return null
        return buildFrame(dataHex)
    }

    fun buildFrame(dataHex: String): String {
        // Whitespace is removed first, so spaced hex decodes, and the CRC covers exactly the bytes
        // that are sent.
        val clean = dataHex.replace("\\s".toRegex(), "").uppercase(Locale.ROOT)
        val dataBytes = HexCodec3.hexToBytes(clean)
        val base = clean
        val crc = Crc.toHexString(Crc.compute(dataBytes)).uppercase(Locale.ROOT)
        return base + crc
    }
}

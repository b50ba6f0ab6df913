/*
 * Extracts a version from hex data by scanning for a short CRC-checked frame, falling back to the
 * legacy parser when none is found.
 */
package unnamed

import java.util.Locale

object VersionFrameParser {

    private const val SHORT_VERSION_PREFIX = "0001"

    private const val SHORT_VERSION_FRAME_HEX_LENGTH = 16

    private fun isValidCrc(frame: String): Boolean {
        val crcHex = Crc.getCrc(Crc.crc16(HexCodec3.decode(frame.dropLast(4))))
            .uppercase(Locale.ROOT)
        // The last four hex digits must equal the CRC-16 of all the bytes before them.
        return frame.takeLast(4) == crcHex
    }

    private fun parseShortVersion(hexData: String?): ExtraInfo? {
        val data = hexData?.replace(Regex("\\s"), "")?.uppercase(Locale.ROOT).orEmpty()
        // Input shorter than one frame or with an odd digit count is rejected.
        if (data.length < SHORT_VERSION_FRAME_HEX_LENGTH || data.length % 2 != 0) {
            return null
        }
        // Slides a 16-digit window in byte steps, e.g. 20 digits gives starts 0, 2 and 4; the
        // first match wins.
        for (start in 0..data.length - SHORT_VERSION_FRAME_HEX_LENGTH step 2) {
            val candidate = data.substring(start, start + SHORT_VERSION_FRAME_HEX_LENGTH)
            if (!candidate.startsWith(SHORT_VERSION_PREFIX) || !isValidCrc(candidate)) {
                continue
            }
            return ExtraInfo().also {
                // The eight digits after the prefix, from index 4 to 11, become the version.
                it.version = candidate.substring(4, 12)
            }
        }
        return null
    }

    /**
     * Any null from the short parser, including for null input, goes on to the legacy parser.
     */
    fun parseVersion(hexData: String?): ExtraInfo? =
        parseShortVersion(hexData) ?: LegacyVersionParser.parseLegacy(hexData)
}

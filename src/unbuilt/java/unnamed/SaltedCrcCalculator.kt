/*
 * Recomputes a frame's trailing CRC-16 over the frame body followed by salt bytes.
 */
package unnamed

object SaltedCrcCalculator {

    private const val CRC_HEX_LENGTH = 4

    const val CRC_SALT_HEX: String = "3138363333363935383236"

    const val CRC_SALT_ASCII: String = "15550001234"

    fun computeSaltedCrc(baseFrame: String, saltHex: String = CRC_SALT_HEX): String {
        val normalized = baseFrame.trim().replace(" ", "").uppercase()
        // The frame must already carry a four-digit CRC, which gets replaced; e.g. a 10-digit
        // frame keeps its first 6 digits.
        require(normalized.length > CRC_HEX_LENGTH) { "salted frame must include CRC" }

        val core = normalized.dropLast(CRC_HEX_LENGTH)
        val normalizedSaltHex = saltHex.trim().replace(" ", "").uppercase()
        // The salt takes part in the CRC but is left out of the returned frame.
        val crc = Crc.getCrc(Crc.crc16(HexCodec3.decode(core + normalizedSaltHex))).uppercase()
        return core + crc
    }
}

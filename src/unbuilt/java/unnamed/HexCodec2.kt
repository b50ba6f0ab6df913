/*
 * Accepts only 13-byte frames given as hex text and checks their trailing two-byte checksum over
 * the first 11 bytes. It then reads three single-byte codes from an accepted frame. parseInfo runs
 * normalize first, so it never reads an unchecked frame.
 */
package unnamed

/**
 * HEX 命令校验与解析模块。
 */
object HexCodec2 {

    /** 返回去除空白、大写且校验通过的 HEX 文本，不合规返回 null。 */
    fun normalize(hexData: String?): String? {
        // Null becomes empty and then fails the length check.
        val normalized = hexData?.replace("\\s".toRegex(), "")?.uppercase() ?: ""
        // 固定 26 个字符，且以 020007 开头
        if (normalized.length != 26 || !normalized.startsWith("020007")) {
            return null
        }

        val payloadBytes = HexUtils.hexToBytes(normalized.dropLast(4))
        val crc = Crc.checksum(payloadBytes)
        // 末 4 位为校验值的大写 HEX，高字节在前
        val expectedChecksum = String.format(
            "%02X%02X",
            (crc shr 8) and 0xFF,
            crc and 0xFF
        )
        val actualChecksum = normalized.takeLast(4)
        return if (expectedChecksum == actualChecksum) normalized else null
    }

    /** 同 normalize(hexData) != null。 */
    fun isValid(hexData: String?): Boolean = normalize(hexData) != null

    /** 校验通过则解析协议状态/检测/命令码，否则 null。 */
    fun parseInfo(hexData: String?): ProtocolInfo? {
        val normalized = normalize(hexData) ?: return null
        // Decodes all 13 bytes; indices 6, 7 and 9 lie in the checksummed part, and byte 8 is not
        // read.
        val payloadBytes = HexUtils.hexToBytes(normalized)
        val info = ProtocolInfo()
        info.protocolStateCode = payloadBytes[6].toInt() and 0xFF
        info.protocolDetectionCode = payloadBytes[7].toInt() and 0xFF
        info.protocolCode = payloadBytes[9].toInt() and 0xFF
        return info
    }
}

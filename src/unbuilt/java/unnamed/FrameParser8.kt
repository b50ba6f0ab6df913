/*
 * Validates hex-string frames and reads fields from them. parseFrame is the common gate: it strips
 * whitespace and requires at least six bytes, the 0x55 header, a length byte at index 2 that fits
 * the frame, and a matching trailing CRC16. It returns the bytes as unsigned ints. The other
 * functions call it and then check the type byte at index 3.
 */
package unnamed

object FrameParser8 {
    /**
     * Same value that parseStatus treats as the state carrying a channel number.
     */
    const val STATE_COMPLETE = 0x02

    fun parseFrame(hexData: String?): IntArray? {
        // A null input becomes empty and is rejected by the length check.
        val hex = hexData?.replace(Regex("\\s"), "")?.uppercase() ?: ""
        if (hex.length < 12 || hex.length % 2 != 0) return null
        if (!hex.startsWith("55")) return null

        val byteCount = hex.length / 2
        val bytes = ByteConverter.HexToByteArr(hex).map { it.toInt() and 0xff }.toIntArray()
        // Byte 2 is checked against the real byte count; e.g. a 7-byte frame passes only when byte
        // 2 is at most 5.
        if (byteCount < bytes[2] + 2) return null

        // 末尾 4 位十六进制为 CRC16 校验值
        val calculatedCrc = Crc16.getCrc(Crc16.calcCrc(ByteConverter.HexToByteArr(hex.dropLast(4)))).uppercase()
        // Both sides are uppercase, so lowercase input still matches.
        if (calculatedCrc != hex.takeLast(4)) return null

        return bytes
    }

    fun isAckFrame(hexData: String?): Boolean =
        parseFrame(hexData)?.let { it[3] == 0x03 } == true

    /** 帧类型为 0x05 时返回该值，否则（含解析失败）返回 -1 */
    fun getCommandCode(hexData: String?): Int {
        val b = parseFrame(hexData) ?: return -1
        return if (b[3] == 0x05) b[3] else -1
    }

    fun parseStatus(hexData: String?): ProtocolInfo? {
        val b = parseFrame(hexData) ?: return null
        // Only type 0x03 frames carry status.
        if (b[3] != 0x03) return null
        val status = ProtocolInfo()
        status.protocolStateCode = b[4]
        status.protocolCode = b.getOrNull(6)
        // Byte 5 is zero-based: 0x00 gives channel 1, while 0xFF (256) or a missing byte (0) gives
        // null.
        status.channelNo = if (b[4] == 0x02) {
            (b.getOrElse(5) { -1 } + 1).takeIf { it in 1..255 }
        } else {
            null
        }
        return status
    }
}

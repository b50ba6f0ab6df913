/*
 * Turns hex frames into int arrays and sorts them by the type byte at index 2: 3 marks an ack, 6
 * marks a status frame.
 */
package unnamed

/**
 * 帧解析入口；十六进制解析与校验委托 [VendFrameCodec2]。
 */
object FrameParser3 {

    /**
     * Returns null unless the hex parses and the frame also passes `isValidFrame`.
     */
    fun parseFrame(hexData: String?): IntArray? {
        val bytes = VendFrameCodec2.parseHex(hexData) ?: return null
        if (!VendFrameCodec2.isValidFrame(hexData)) return null
        return bytes
    }

    fun isAckFrame(hexData: String?): Boolean {
        val bytes = parseFrame(hexData) ?: return false
        return bytes[2] == 3
    }

    fun parseStatus(hexData: String?): ProtocolInfo? {
        val bytes = parseFrame(hexData) ?: return null
        if (bytes[2] != 6) return null

        val info = ProtocolInfo()
        // A channel byte of 0 becomes null, so the channel number is set only for values 1 to 255.
        info.channelNo = bytes[3].let { if (it in 1..255) it else null }
        info.protocolCode = bytes[6]
        return info
    }

    private val INVENTORY_BYTES = 7..11

    private const val DEFAULT_INVENTORY_CHANNELS = 40
}

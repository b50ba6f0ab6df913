package unnamed

import java.util.Locale

object HexFrameParser {
    fun parse(hexData: String?): IntArray? {
        // Whitespace is removed first, so "AA 01 02 03 04" counts as ten digits.
        val clean = hexData?.replace("\\s".toRegex(), "")?.uppercase(Locale.ROOT).orEmpty()
        if (clean.length != 10) {
            return null
        }

        val bytes = IntArray(5) { index ->
            clean.substring(index * 2, index * 2 + 2).toInt(16)
        }
        if (bytes[0] != 0xAA) {
            return null
        }
        // Byte 3 must equal byte 1 xor byte 2: 0x01 xor 0x02 = 0x03. Byte 4 is not checked.
        if ((bytes[1] xor bytes[2]) != bytes[3]) {
            return null
        }
        return bytes
    }

    fun isValid(hexData: String?): Boolean = parse(hexData) != null

    fun toProtocolInfo(hexData: String?): ProtocolInfo? {
        val bytes = parse(hexData) ?: return null
        return ProtocolInfo().apply {
            protocolCode = bytes[2]
        }
    }
}

/*
 * Builds and checks 16-byte vend frames held as 32-character uppercase hex strings. The encode
 * functions check a channel and its sequence numbers, then buildChannelFrame lays out a 12-byte
 * payload of type 0x06. buildFrame wraps that payload with header 0x01, the frame sequence, a
 * CRC-8 checksum and trailer 0xA5. decodeFrame reads a frame with parseHex and re-encodes its
 * channel, vend sequence and merged channel under a new frame sequence. isValidFrame accepts a
 * frame only if its checksum still matches.
 */
package unnamed

internal object VendFrameCodec2 {
    fun encodeChannel(
        channel: String,
        vendSequence: Int = 0x01,
        frameSequence: Int = 0x01,
        mergedChannel: Int = 0x00,
    ): String? {
        val channelNo = channel.trim().toIntOrNull() ?: return null
        // Every field must fit one byte, and the channel and both sequences must be nonzero. So
        // channel " 5" passes, while "0" or "256" returns null.
        if (channelNo !in 0x01..0xFF || vendSequence !in 0x01..0xFF || frameSequence !in 0x01..0xFF || mergedChannel !in 0x00..0xFF) {
            return null
        }
        return buildChannelFrame(
            channelNo = channelNo,
            vendSequence = vendSequence,
            frameSequence = frameSequence,
            mergedChannel = mergedChannel,
        )
    }

    fun encodeChannelFrame(
        channel: String,
        vendSequence: Int,
        frameSequence: Int,
        mergedChannel: Int,
    ): String? {
        val channelNo = channel.trim().toIntOrNull() ?: return null
        if (channelNo !in 0x01..0xFF || vendSequence !in 0x01..0xFF || frameSequence !in 0x01..0xFF || mergedChannel !in 0x00..0xFF) {
            return null
        }
        return buildChannelFrame(
            channelNo = channelNo,
            vendSequence = vendSequence,
            frameSequence = frameSequence,
            mergedChannel = mergedChannel,
        )
    }

    fun decodeFrame(vendFrame: String?, frameSequence: Int): String? {
        val bytes = parseHex(vendFrame) ?: return null
        // Only frames with type 0x06 at index 2 are re-encoded. Matching buildChannelFrame's
        // layout after the two header bytes, index 3 is the channel, index 4 the vend sequence and
        // index 7 the merged channel.
        if (bytes[2] != 0x06) return null
        return encodeChannelFrame(
            channel = bytes[3].toString(),
            vendSequence = bytes[4],
            frameSequence = frameSequence,
            mergedChannel = bytes[7],
        )
    }

    private fun buildChannelFrame(channelNo: Int, vendSequence: Int, frameSequence: Int, mergedChannel: Int): String {
        val payload = listOf(
            0x06,
            channelNo,
            vendSequence,
            0x01,
            0x00,
            mergedChannel,
            0x01,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
        )
        return buildFrame(payload, frameSequence)
    }

    fun buildDefaultFrame(sequence: Int): String {
        // Type 0x03 plus eleven zero bytes fills the 12 payload slots at indices 2 to 13.
        val payload = listOf(0x03) + List(11) { 0x00 }
        return buildFrame(payload, sequence)
    }

    // Layout: 0x01, sequence, 12 payload bytes, checksum of bytes 0..13, 0xA5.
    private fun buildFrame(payload: List<Int>, sequence: Int): String {
        val bytes = MutableList(16) { 0x00 }
        bytes[0] = 0x01
        // Masked to one byte, so a sequence of 0x101 is written as 0x01.
        bytes[1] = sequence and 0xFF
        payload.forEachIndexed { index, value ->
            bytes[2 + index] = value and 0xFF
        }
        // The checksum covers the header, sequence and payload, and it is written before the
        // trailer.
        bytes[14] = checksum(bytes.take(14))
        bytes[15] = 0xA5
        return bytes.joinToString("") { formatHexByte(it) }
    }

    // CRC-8 with the reflected polynomial 0x8C.
    private fun checksum(bytes: List<Int>): Int {
        var crc = 0x00
        bytes.forEach { byte ->
            crc = crc xor (byte and 0xFF)
            // Shifts right eight times, XORing 0x8C whenever the low bit was set. For the single
            // byte 0x01, this gives 0x8C, 0x46, 0x23, 0x9D, 0xC2, 0x61, 0xBC and then 0x5E.
            repeat(8) {
                val shifted = crc shr 1
                crc = if ((crc and 0x01) != 0) (shifted xor 0x8C) else shifted
                crc = crc and 0xFF
            }
        }
        return crc and 0xFF
    }

    fun isValidFrame(hexData: String?): Boolean {
        val bytes = parseHex(hexData) ?: return false
        if (bytes.size != 16 || bytes[15] != 0xA5) return false
        // Index 14 must equal the CRC-8 of indices 0 to 13, just as buildFrame wrote it.
        return bytes[14] == checksum(bytes.take(14))
    }

    fun parseHex(hexData: String?): IntArray? {
        val normalized = hexData
            ?.replace(Regex("\\s"), "")
            ?.uppercase()
            .orEmpty()
        // Whitespace is removed first, so spaced pairs are accepted. Null becomes empty and fails
        // this length check.
        if (normalized.length != 32) return null
        val bytes = IntArray(16)
        for (index in 0 until 16) {
            val hex = normalized.substring(index * 2, index * 2 + 2)
            // A non-hex pair returns null.
            bytes[index] = hex.toIntOrNull(radix = 16) ?: return null
        }
        return bytes
    }

    /**
     * Always two uppercase digits, so 10 becomes "0A".
     */
    private fun formatHexByte(value: Int): String = String.format("%02X", value and 0xFF)
}

/*
 * Builds and checks 16-byte hex frames laid out as the begin flag 01, a sequence, a function code,
 * 11 data bytes, a CRC8 over the first 14 bytes, and the end flag A5. Both openChannel and
 * queryVendResult check their ranges and then go through vendFrame, frame and crc8. The method
 * queryVendResultFromVendFrame reads the channel, vend sequence and merged channel back out of an
 * earlier vend frame and rebuilds it with a new frame sequence. The parseBytes and isValidFrame
 * methods decode and check received hex.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.lerkefuji

internal object LerkeFujiCommandBuilder {
    /*
     * LerkeFuji HEX: 01 SEQ FUNC DATA00 ... DATA10 CRC A5
     */
    fun openChannel(
        channel: String,
        vendSequence: Int = 1,
        frameSequence: Int = 1,
        mergedChannel: Int = 0
    ): String? {
        // Surrounding spaces are trimmed, and any text that is not a number gives null.
        val channelNo = channel.trim().toIntOrNull() ?: return null
        // Each value must fit in one byte, and only the merged channel may be 0.
        if (channelNo !in 1..255 || vendSequence !in 1..255 || frameSequence !in 1..255 || mergedChannel !in 0..255) return null
        return vendFrame(channelNo, vendSequence, frameSequence, mergedChannel)
    }

    fun queryVendResult(
        channel: String,
        vendSequence: Int,
        frameSequence: Int,
        mergedChannel: Int = 0
    ): String? {
        val channelNo = channel.trim().toIntOrNull() ?: return null
        if (channelNo !in 1..255 || vendSequence !in 1..255 || frameSequence !in 1..255 || mergedChannel !in 0..255) return null
        // This builds the same vend frame as openChannel, so the query differs only in the
        // sequence numbers the caller passes.
        return vendFrame(channelNo, vendSequence, frameSequence, mergedChannel)
    }

    fun queryVendResultFromVendFrame(vendFrame: String?, frameSequence: Int): String? {
        val bytes = parseBytes(vendFrame) ?: return null
        // The length is checked but the CRC and flags are not. Bytes 3, 4 and 7 are the channel,
        // the vend sequence and the merged channel as vendFrame placed them.
        if (bytes[2] != CMD_VEND) return null
        return queryVendResult(
            channel = bytes[3].toString(),
            vendSequence = bytes[4],
            frameSequence = frameSequence,
            mergedChannel = bytes[7]
        )
    }

    /**
     * The poll frame is function 03 followed by 11 zero data bytes.
     */
    fun poll(sequence: Int = 1): String =
        frame(listOf(CMD_POLL) + List(11) { 0 }, sequence)

    fun isValidFrame(hexData: String?): Boolean {
        val bytes = parseBytes(hexData) ?: return false
        // parseBytes already enforces the length, so the real checks here are the end flag and the
        // CRC over bytes 0 to 13.
        return bytes.size == FRAME_LENGTH &&
            bytes[15] == END_FLAG &&
            bytes[14] == crc8(bytes.take(14))
    }

    fun parseBytes(hexData: String?): IntArray? {
        val clean = hexData.orEmpty().replace(Regex("\\s"), "").uppercase()
        // Exactly 32 hex characters are needed once whitespace is removed, and a character that is
        // not hex makes toInt(16) throw.
        if (clean.length != FRAME_LENGTH * 2) return null
        return IntArray(FRAME_LENGTH) { index -> clean.substring(index * 2, index * 2 + 2).toInt(16) }
    }

    fun checksum(bytes: List<Int>): String = byteHex(crc8(bytes))

    private fun vendFrame(channel: Int, vendSequence: Int, frameSequence: Int, mergedChannel: Int): String =
        frame(
            listOf(
                CMD_VEND,
                channel,
                vendSequence,
                1,
                0,
                mergedChannel,
                1,
                0,
                0,
                0,
                0,
                0
            ),
            frameSequence
        )

    /**
     * The payload fills indices 2 to 13, so it is expected to hold 12 values, which are the
     * function code plus 11 data bytes.
     */
    private fun frame(payload: List<Int>, sequence: Int): String {
        val bytes = MutableList(FRAME_LENGTH) { 0 }
        bytes[0] = BEGIN_FLAG
        bytes[1] = sequence and 0xFF
        payload.forEachIndexed { index, value ->
            bytes[index + 2] = value and 0xFF
        }
        // The CRC is worked out after the header and payload are in place and before the end flag
        // is added.
        bytes[14] = crc8(bytes.subList(0, 14))
        bytes[15] = END_FLAG
        return bytes.joinToString("", transform = ::byteHex)
    }

    /**
     * This is a reflected bitwise CRC-8 with polynomial 0x8C, starting from 0. For the single byte
     * 01, the eight shifts give 8C, 46, 23, 9D, C2, 61, BC and finally 5E.
     */
    private fun crc8(bytes: List<Int>): Int {
        var crc = 0
        bytes.forEach { byte ->
            crc = crc xor (byte and 0xFF)
            repeat(8) {
                crc = if (crc and 0x01 != 0) (crc shr 1) xor 0x8C else crc shr 1
                crc = crc and 0xFF
            }
        }
        return crc and 0xFF
    }

    /**
     * The value is masked to one byte first, so 10 gives "0A" and 256 gives "00".
     */
    internal fun byteHex(value: Int): String = "%02X".format(value and 0xFF)

    private const val CMD_POLL = 0x03
    private const val CMD_VEND = 0x06
    private const val BEGIN_FLAG = 0x01
    private const val END_FLAG = 0xA5
    private const val FRAME_LENGTH = 16
}

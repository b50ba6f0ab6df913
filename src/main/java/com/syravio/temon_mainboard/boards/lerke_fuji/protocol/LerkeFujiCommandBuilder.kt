/*
 * Builds and checks 16-byte frames, written as 32 uppercase hex characters. Each command fills a
 * 12-byte payload and passes it to frame, which adds the start and sequence bytes, a CRC-8 over
 * bytes 0–13 and the 0xA5 end byte. parseBytes and isValidFrame read received text back.
 */
package com.syravio.temon_mainboard.boards.lerke_fuji.protocol

object LerkeFujiCommandBuilder {

    private fun byteHex(value: Int): String = "%02X".format(value and 0xFF)

    // CRC-8 (reflekteret polynomium 0x8C) over de givne bytes
    private fun crc8(bytes: List<Int>): Int {
        // Starts from zero and shifts right eight times per input byte, so an empty list gives
        // 0x00 and the single byte 0x01 gives 0x5E.
        var crc = 0
        for (b in bytes) {
            crc = crc xor (b and 0xFF)
            repeat(8) {
                crc = if ((crc and 0x01) != 0) {
                    (crc shr 1) xor 0x8C
                } else {
                    crc shr 1
                }
                crc = crc and 0xFF
            }
        }
        return crc and 0xFF
    }

    // 16-byte ramme: 0x01, sekvens, 12 payload-bytes, CRC-8, 0xA5
    private fun frame(payload: List<Int>, sequence: Int): String {
        // Positions the payload does not reach stay 0, so a shorter payload is zero-padded. The
        // CRC covers bytes 0–13 only, before the end byte is set.
        val frame = MutableList(16) { 0 }
        frame[0] = 0x01
        frame[1] = sequence and 0xFF
        payload.forEachIndexed { index, value -> frame[index + 2] = value and 0xFF }
        frame[14] = crc8(frame.take(14))
        frame[15] = 0xA5
        return frame.joinToString(separator = "") { byteHex(it) }
    }

    fun poll(sequence: Int = 1): String {
        return frame(listOf(0x03) + List(11) { 0 }, sequence)
    }

    fun openChannel(channel: String, vendSequence: Int = 1, frameSequence: Int = 1, mergedChannel: Int = 0): String? {
        val channelNo = channel.trim().toIntOrNull()
            ?.takeIf { it in 1..255 && vendSequence in 1..255 && frameSequence in 1..255 && mergedChannel in 0..255 }
            ?: return null
        return frame(
            listOf(0x06, channelNo, vendSequence, 0x01, 0x00, mergedChannel, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00),
            frameSequence,
        )
    }

    fun queryVendResult(channel: String, vendSequence: Int, frameSequence: Int, mergedChannel: Int = 0): String? {
        return openChannel(channel, vendSequence, frameSequence, mergedChannel)
    }

    fun queryVendResultFromVendFrame(vendFrame: String?, frameSequence: Int): String? {
        val bytes = parseBytes(vendFrame) ?: return null
        // Reads back the positions openChannel writes: channel at byte 3, vend sequence at byte 4
        // and merged channel at byte 7. The CRC is not checked here, and a channel byte of 0 makes
        // openChannel return null.
        if (bytes[2] != 0x06) return null
        return queryVendResult(bytes[3].toString(), bytes[4], frameSequence, bytes[7])
    }

    fun checksum(bytes: List<Int>): String {
        return byteHex(crc8(bytes))
    }

    fun isValidFrame(hexData: String?): Boolean {
        val bytes = parseBytes(hexData) ?: return false
        return bytes.size == 16 && bytes.last() == 0xA5 && bytes[14] == crc8(bytes.take(14))
    }

    fun parseBytes(hexData: String?): IntArray? {
        val compact = hexData.orEmpty().replace(Regex("\\s"), "").uppercase()
        // Whitespace is removed first, so spaced hex is accepted. Any other length returns null,
        // while a non-hex pair makes toInt(16) throw.
        if (compact.length != 32) return null
        return IntArray(16) { index ->
            compact.substring(index * 2, index * 2 + 2).toInt(16)
        }
    }
}

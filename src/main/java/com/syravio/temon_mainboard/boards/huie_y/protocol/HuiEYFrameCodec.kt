/*
 * Converts between HEX text and frames laid out as header FE, two PID bytes, marker 01, the two
 * PID bytes inverted, a total-length byte, the command, data bytes and a checksum. encode builds
 * this layout from PID, command and data. decode normalizes the text, turns it into byte values
 * and accepts it only if isValid passes, which also rechecks the checksum.
 */
package com.syravio.temon_mainboard.boards.huie_y.protocol

import java.util.Locale

/** HUI E Y 协议帧编解码器, 负责帧格式验证/字节转换/校验和计算 */
object HuiEYFrameCodec {
    const val HEADER: Int = 0xFE
    const val PID_MARKER: Int = 0x01
    const val MIN_FRAME_BYTES: Int = 9
    const val MAX_FRAME_BYTES: Int = 64

    private val WHITESPACE = Regex("\\s+")
    private val HEX = Regex("^[0-9A-F]+$")

    /** 是否为合法帧 */
    fun isValid(bytes: IntArray): Boolean {
        if (bytes.size !in MIN_FRAME_BYTES..MAX_FRAME_BYTES) return false
        if (bytes[0] != HEADER) return false
        if (bytes[3] != PID_MARKER) return false
        // Bytes 4 and 5 are the complements of the PID bytes, so PID 0x0001 gives 00 01 followed
        // by FF FE.
        if (bytes[4] != bytes[1].xor(0xFF)) return false
        if (bytes[5] != bytes[2].xor(0xFF)) return false
        // The length byte counts the whole frame, with the header and checksum included.
        if (bytes[6] != bytes.size) return false
        return bytes.last() == checksum(bytes)
    }

    /** 校验和, 字节7~Len-1累加后取低8位 */
    fun checksum(bytes: IntArray): Int {
        if (bytes.size < MIN_FRAME_BYTES) return 0

        var sum = 0
        // Sums from the length byte through the last data byte and skips the checksum slot, so FE
        // 00 01 01 FF FE 09 32 gives 0x09+0x32 = 0x3B.
        for (i in 6..(bytes.size - 2)) {
            sum = (sum + bytes[i]) and 0xFF
        }
        return sum
    }

    /** HEX转字节数组 */
    fun decode(hexData: String?): HuiEYFrame? {
        val value = normalize(hexData) ?: return null
        val bytes = toBytes(value) ?: return null

        if (!isValid(bytes)) return null

        val pid = (bytes[1] shl 8) or bytes[2]

        return HuiEYFrame(
            hex = value,
            bytes = bytes,
            pid = pid,
            command = bytes[7],
            data = bytes.copyOfRange(8, bytes.size - 1)
        )
    }

    /** 字节转HEX */
    fun encode(
        pid: Int,
        command: Int,
        data: IntArray = IntArray(0),
    ): String? {
        if (pid !in 0x0000..0xFFFF) return null
        if (command !in 0x00..0xFF) return null
        if (data.any { it !in 0x00..0xFF }) return null

        val length = MIN_FRAME_BYTES + data.size
        // This limits data to 55 bytes so the frame stays within 64.
        if (length !in MIN_FRAME_BYTES..MAX_FRAME_BYTES) return null

        val bytes = IntArray(length)
        bytes[0] = HEADER
        bytes[1] = pid ushr 8
        bytes[2] = pid and 0xFF
        bytes[3] = PID_MARKER
        bytes[4] = bytes[1].xor(0xFF)
        bytes[5] = bytes[2].xor(0xFF)
        bytes[6] = length
        bytes[7] = command

        data.copyInto(bytes, destinationOffset = 8)
        bytes[length - 1] = checksum(bytes)

        return toHex(bytes)
    }

    fun normalize(hexData: String?): String? {
        val value =
            hexData
                ?.replace(WHITESPACE, "")
                ?.uppercase(Locale.US)
                .orEmpty()

        // Null, empty, odd-length or non-hex input all give null.
        if (value.isEmpty() || value.length % 2 != 0 || !value.matches(HEX)) return null

        return value
    }

    private fun toBytes(hex: String): IntArray? =
        runCatching {
            IntArray(hex.length / 2) { index ->
                hex.substring(index * 2, index * 2 + 2).toInt(16)
            }
        }.getOrNull()

    private fun toHex(bytes: IntArray): String =
        bytes.joinToString("") {
            it.and(0xFF).toString(16).padStart(2, '0').uppercase(Locale.US)
        }
}

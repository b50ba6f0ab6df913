/*
 * Builds and checks fixed 20-byte LB frames: an address byte, a command byte, 16 data bytes, then
 * a two-byte CRC over the first 18 bytes. encode yields hex text, and decode and decodeBytes
 * return an LbFrame only when the trailing CRC matches. Both sides must use the same adjustedCrc
 * setting.
 */
package com.syravio.temon_mainboard.boards.lb

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import java.util.Locale

object LbFrameCodec {
    const val DATA_BYTES = 16
    const val BODY_BYTES = 18
    const val FRAME_BYTES = 20
    private const val CRC_INCREMENT = 256

    fun decode(hexData: String?, adjustedCrc: Boolean = true): LbFrame? {
        val hex = hexData.normalizedHex() ?: return null
        // Whitespace is stripped first, so spaced input such as "01 03 ..." is judged by its 40
        // hex digits alone.
        if (hex.length != FRAME_BYTES * 2) return null
        return decodeBytes(SerialDataUtils.HexToByteArr(hex), adjustedCrc)
    }

    fun decodeBytes(bytes: ByteArray, adjustedCrc: Boolean = true): LbFrame? {
        if (bytes.size != FRAME_BYTES) return null
        val crc = CRC16Util.getCrc(
            CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(bytes.copyOfRange(0, BODY_BYTES).toHex()))
        ).uppercase(Locale.US)
        val hex = bytes.toHex()
        val suffix = if (adjustedCrc) LbFrameCodec.adjustCrc(crc) else crc
        // The expected CRC is compared as hex text against the frame's tail, and a mismatch yields
        // null rather than an exception.
        if (!hex.endsWith(suffix)) return null
        return LbFrame(
            address = bytes[0].unsignedInt(),
            command = bytes[1].unsignedInt(),
            data = IntArray(DATA_BYTES) { bytes[it + 2].unsignedInt() },
            hex = hex,
        )
    }

    fun encode(address: Int, command: Int, data: IntArray = IntArray(DATA_BYTES), adjustedCrc: Boolean = true): String? {
        if (address !in 0..0xff || command !in 0..0xff || data.size > DATA_BYTES) return null
        if (data.any { it !in 0..0xff }) return null
        val body = buildString {
            append(address.byteHex())
            append(command.byteHex())
            data.forEach { append(it.byteHex()) }
            // Data shorter than 16 values is zero-padded, so encode(1, 3, intArrayOf(7)) sends 07
            // followed by fifteen 00 bytes.
            repeat(DATA_BYTES - data.size) { append("00") }
        }
        val crc = CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(body))).uppercase(Locale.US)
        return body + if (adjustedCrc) adjustCrc(crc) else crc
    }

    internal fun adjustCrc(crc: String): String {
        val value = crc.normalizedHex()?.toIntOrNull(16) ?: throw IllegalArgumentException("invalid CRC: $crc")
        val increased = value + CRC_INCREMENT
        // Adds 256, and past 0xFFFF wraps with an extra 256: 1234 becomes 1334, while FF80 gives
        // 65664, which becomes 0180.
        val result = if (increased > 0xffff) increased - 0x10000 + CRC_INCREMENT else increased
        return String.format(Locale.US, "%04X", result)
    }

    private fun String?.normalizedHex(): String? {
        val hex = this?.filterNot { it.isWhitespace() }?.uppercase(Locale.US).orEmpty()
        // Empty or odd-length input, or any non-hex character, gives null.
        if (hex.isEmpty() || hex.length % 2 != 0) return null
        return hex.takeIf { text -> text.all { it in '0'..'9' || it in 'A'..'F' } }
    }

    private fun ByteArray.toHex(): String = joinToString("") { it.unsignedInt().byteHex() }

    private fun Byte.unsignedInt(): Int = toInt() and 0xff

    private fun Int.byteHex(): String = String.format(Locale.US, "%02X", this and 0xff)
}

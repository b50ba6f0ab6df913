package com.syravio.temon_mainboard.boards.yunge_yh.protocol

import com.syravio.temon_mainboard.codec.CRC16Util
import java.util.Locale

/**
 * YH frames: address, function, data, CRC-16 (reflected polynomial 0xA001, initial 0xFFFF, low
 * byte first). The functions the parser reads (3 read with a byte count, 16 write, 0x80 + function
 * for an exception) are Modbus RTU ones, so the Modbus CRC is taken.
 */
object YungeYhFrameCodec {
    const val MAX_FRAME_BYTES = 256

    fun encode(body: ByteArray): String? =
        body.takeIf { it.size >= 2 && it.size + 2 <= MAX_FRAME_BYTES }?.let { (it + crc16(it)).toUpperHex() }

    fun decode(hex: String?): YungeYhFrame? {
        val normalized = hex.orEmpty().replace(Regex("\\s+"), "").uppercase(Locale.US)
        if (normalized.isEmpty() || normalized.length % 2 != 0 || !normalized.matches(Regex("[0-9A-F]+"))) return null
        return decodeBytes(ByteArray(normalized.length / 2) { normalized.substring(it * 2, it * 2 + 2).toInt(16).toByte() })
    }

    /** Address, function and two CRC bytes at least; a wrong CRC gives null. */
    fun decodeBytes(bytes: ByteArray): YungeYhFrame? {
        if (bytes.size < 4) return null
        val body = bytes.copyOfRange(0, bytes.size - 2)
        if (!crc16(body).contentEquals(bytes.copyOfRange(bytes.size - 2, bytes.size))) return null
        return YungeYhFrame(body, bytes.toUpperHex())
    }

    /**
     * Expected size of a reply frame from its head: read replies carry a byte count, exception
     * replies one code byte, write replies echo address and quantity. Null while the head is too
     * short to tell, -1 for an unknown function.
     */
    fun replyLength(head: List<Byte>): Int? {
        val function = head.getOrNull(1)?.u8() ?: return null
        return when {
            function >= 0x80 -> 5
            function == 3 -> head.getOrNull(2)?.u8()?.let { it + 5 }
            function == 6 || function == 16 -> 8
            else -> -1
        }
    }

    fun crc16(data: ByteArray): ByteArray =
        CRC16Util.calcCrc16(data).let { (low, high) -> byteArrayOf(low.toByte(), high.toByte()) }

    private fun ByteArray.toUpperHex() = joinToString("") { "%02X".format(Locale.US, it.u8()) }
}

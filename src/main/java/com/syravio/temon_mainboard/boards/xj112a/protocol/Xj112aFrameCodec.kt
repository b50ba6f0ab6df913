/*
 * Converts between byte frames and uppercase hex and computes their CRC. encode pads a request
 * body to 18 bytes and appends the CRC. decode and decodeBytes accept any length of at least 4
 * bytes and keep a frame only if its last two bytes match the CRC of the rest. decodeRequest only
 * checks the length.
 */
package com.syravio.temon_mainboard.boards.xj112a.protocol

import java.util.Locale

/**
 * Frame codec for XJ112A boards. Requests are an 18-byte zero-padded body followed by
 * a two-byte CRC-16 (reflected polynomial 0xA001, initial value 0xFFFF, low byte first).
 */
object Xj112aFrameCodec {
    const val BODY_BYTES = 18
    const val REQUEST_BYTES = 20
    const val MAX_RESPONSE_BYTES = 80

    fun encode(body: ByteArray, controllerId: ByteArray? = null): String? {
        if (body.size > BODY_BYTES || controllerId != null && controllerId.size != 6) return null
        val padded = body.copyOf(BODY_BYTES)
        // The 6-byte controller id enters only the CRC input and is not sent: body plus id is 24
        // bytes of CRC input, but the output is 18 body bytes plus 2 CRC bytes, 40 hex characters.
        val message = if (controllerId == null) padded else padded + controllerId
        return (padded + crc16(message)).toUpperHex()
    }

    fun decode(hex: String?): Xj112aFrame? = normalize(hex)?.let { decodeBytes(it.hexToBytes()) }

    /** Splits a 20-byte request into its 18-byte body; the CRC is not verified. */
    fun decodeRequest(hex: String?): Xj112aFrame? {
        val normalized = normalize(hex) ?: return null
        val bytes = normalized.hexToBytes()
        if (bytes.size != REQUEST_BYTES) return null
        return Xj112aFrame(bytes.copyOf(BODY_BYTES), normalized)
    }

    fun decodeBytes(bytes: ByteArray): Xj112aFrame? {
        // Four bytes are the fewest that hold an address, a command and the two CRC bytes.
        if (bytes.size < 4) return null
        val content = bytes.copyOfRange(0, bytes.size - 2)
        val crc = crc16(content)
        // The CRC is compared low byte first, the order crc16 returns, and no controller id is
        // included in this check.
        if (bytes[bytes.lastIndex - 1] != crc[0] || bytes.last() != crc[1]) return null
        return Xj112aFrame(content, bytes.toUpperHex())
    }

    fun normalize(hex: String?): String? {
        // Whitespace is removed and letters are uppercased, so "0a 1b" becomes "0A1B"; empty
        // input, odd length or non-hex characters give null.
        val normalized = hex.orEmpty().replace(Regex("\\s+"), "").uppercase(Locale.US)
        return normalized.takeIf { it.isNotEmpty() && it.length % 2 == 0 && it.matches(Regex("[0-9A-F]+")) }
    }

    fun crc16(data: ByteArray): ByteArray {
        var crc = 0xffff
        data.forEach { b ->
            crc = crc xor b.unsigned()
            repeat(8) {
                val lsb = crc and 1
                crc = crc ushr 1
                if (lsb != 0) crc = crc xor 0xa001
            }
        }
        return byteArrayOf((crc and 0xff).toByte(), ((crc ushr 8) and 0xff).toByte())
    }

    private fun ByteArray.toUpperHex() = joinToString("") { "%02X".format(Locale.US, it.unsigned()) }
    private fun String.hexToBytes() = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    private operator fun ByteArray.plus(other: ByteArray) = ByteArray(size + other.size).also { copyInto(it); other.copyInto(it, size) }
    private fun Byte.unsigned() = toInt() and 0xff
}

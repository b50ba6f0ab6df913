package com.syravio.temon_mainboard.boards.hyghyg.protocol

import java.util.Locale

/**
 * Byte-exact codec for the HYGHYG binary wire format.
 *
 * Frame: HEADER(0xFF) SRC CNT CMD DATA... CRC8
 *   HEADER=0xFF   SRC: 0xAA, 0xEE or 0x55
 *   CNT = len(DATA)-1   CRC8 covers ALL prior bytes:
 *   poly 0x07 (x^8+x^2+x+1), init 0, XOR-in-then-8xZeroShift, no final xor.
 *   Length 7..261 (header..CRC).
 */
object HyghygFrameCodec {

    const val HOST = 0xAA
    const val FIRST_STAGE = 0xEE
    const val FINAL_STAGE = 0x55

    const val MIN_FRAME_BYTES = 7

    /**
     * Five fixed bytes plus the largest 256-byte payload (count 0xFF).
     */
    const val MAX_FRAME_BYTES = 261

    /**
     * CRC8: poly 0x07 (x^8+x^2+x+1), init 0, XOR-in-then-8xZeroShift, no final xor.
     */
    fun crc8(bytes: ByteArray, endExclusive: Int): Int {
        var d = 0
        // Clamping to the array size stops an oversized end index at the last byte.
        for (k in 0 until minOf(endExclusive, bytes.size)) {
            d = d xor bytes[k].u8()
            repeat(8) {
                // The top bit is tested before the shift; masking with 0xFF drops the bit shifted
                // out.
                d = ((d shl 1) xor (if ((d and 0x80) != 0) 0x07 else 0)) and 0xFF
            }
        }
        return d
    }

    /**
     * Encode one business frame → uppercase hex. `FF SRC (n-1) CMD DATA.. CRC8`.
     */
    fun encode(direction: Int, command: Int, data: ByteArray): String {
        require(direction in intArrayOf(HOST, FIRST_STAGE, FINAL_STAGE))
        // Payload must be 1..256 bytes so count (size-1) fits one byte; empty data would give -1.
        require(command in 0..0xFF && data.isNotEmpty() && data.size <= 256)
        val f = ByteArray(5 + data.size)
        f[0] = 0xFF.toByte()
        f[1] = direction.toByte()
        f[2] = (data.size - 1).toByte() // cnt = DATA length - 1
        f[3] = command.toByte()
        data.copyInto(f, destinationOffset = 4)
        f[f.lastIndex] = crc8(f, f.lastIndex).toByte()
        return f.toHex()
    }

    /** Decode a single frame (whole byte string from 0xFF to the CRC). null if invalid. */
    fun decode(hex: String?): HyghygFrame? {
        val n = normalize(hex) ?: return null
        val f = n.toBytes() ?: return null
        return decode(f)
    }

    fun decode(f: ByteArray): HyghygFrame? {
        if (f.size !in MIN_FRAME_BYTES..MAX_FRAME_BYTES) return null
        if (f[0].u8() != 0xFF || f[1].u8() !in listOf(HOST, FIRST_STAGE, FINAL_STAGE)) {
            return null
        }
        // Header, source, count, command, count+1 data bytes and CRC total count+6; e.g. count 1
        // gives 7 bytes.
        if (f[2].u8() + 6 != f.size) return null // len(f) == cnt+6
        if (f.last().u8() != crc8(f, f.lastIndex)) return null
        return HyghygFrame(
            direction = f[1].u8(),
            command = f[3].u8(),
            data = f.copyOfRange(4, f.lastIndex),
            hex = f.toHex(),
        )
    }

    // ------------------------------------------------------------------
    // helpers: normalize/validate/strip whitespace

    fun normalize(hex: String?): String? {
        // Whitespace anywhere is stripped and case folded, so "ff aa 01" is accepted; null becomes
        // empty and is rejected.
        val n = hex?.replace(Regex("\\s+"), "")?.uppercase(Locale.US).orEmpty()
        return if (n.isNotEmpty() && n.length % 2 == 0 && n.all { it in '0'..'9' || it in 'A'..'F' }) n else null
    }

    internal fun String.toBytes(): ByteArray? = runCatching {
        ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }.getOrNull()

    private fun ByteArray.toHex(): String = joinToString("") { "%02X".format(Locale.US, it.u8()) }

    /** Byte as unsigned 0..255. */
    private fun Byte.u8(): Int = toInt() and 0xFF
}

/*
 * Collects hex text across calls into a byte buffer and cuts complete frames with valid checksums
 * out of it. Any unfinished tail stays buffered for the next call. Each candidate frame starts at
 * the first 0x80 or 0x8A byte. The five-byte layout is tried first, and the eight-byte layout only
 * for a 0x80 head. A candidate that fits neither loses its head byte, so scanning resumes after
 * it.
 */
package com.syravio.temon_mainboard.boards.dds_lock

/**
 * 将十六进制数据流还原为 5 字节单仓应答帧和 8 字节整板状态帧，帧头为 0x8A 或 0x80。
 */
class DdsLockFrameDecoder {
    /**
     * Holds unsigned byte values (0..255) that have not yet been emitted as frames; both
     * synchronized methods share it.
     */
    private val pending = ArrayList<Int>()

    @Synchronized
    fun append(hex: String?): List<ByteArray> {
        val clean = hex.orEmpty().filterNot { it.isWhitespace() }
        // Odd-length or non-hex input is thrown away whole and leaves the buffer untouched.
        if (clean.length % 2 != 0 || !clean.all { it.digitToIntOrNull(16) != null }) return emptyList()
        clean.chunked(2).forEach { pending += it.toInt(16) }
        val frames = ArrayList<ByteArray>()
        while (pending.isNotEmpty()) {
            val start = pending.indexOfFirst { it == 0x80 || it == 0x8A }
            if (start < 0) {
                pending.clear()
                break
            }
            // Bytes before a header can never start a frame, so they are dropped.
            repeat(start) { pending.removeAt(0) }
            if (pending.size < 5) break

            val status = pending[0]
            val complete = pending.take(5)
            // The checksum is the XOR of the first four bytes; for example, 8A 01 02 11 gives
            // 0x98, so 8A 01 02 11 98 is accepted.
            val singleFrame = complete.take(4).fold(0) { acc, value -> acc xor value }
            val allowedStates = if (status == 0x8A) setOf(0x11, 0x22, 0x00) else setOf(0x00, 0x11, 0x12, 0x22, 0x33)
            if (complete[1] in 1..9 && complete[3] in allowedStates && complete[4] == singleFrame) {
                frames += complete.map(Int::toByte).toByteArray()
                repeat(5) { pending.removeAt(0) }
                continue
            }

            if (status == 0x80) {
                // A 0x80 head that failed the five-byte check may still be an unfinished
                // eight-byte frame, so the loop waits for more input instead of dropping it.
                if (pending.size < 8) break
                val full = pending.take(8)
                val fullFrame = full.take(7).fold(0) { acc, value -> acc xor value }
                if (full[1] in 1..9 && full.last() == fullFrame) {
                    frames += full.map(Int::toByte).toByteArray()
                    repeat(8) { pending.removeAt(0) }
                    continue
                }
            }
            // Neither layout matched, so this header is skipped and the next 0x80 or 0x8A is
            // tried.
            pending.removeAt(0)
        }
        return frames
    }

    @Synchronized
    fun reset() {
        pending.clear()
    }
}

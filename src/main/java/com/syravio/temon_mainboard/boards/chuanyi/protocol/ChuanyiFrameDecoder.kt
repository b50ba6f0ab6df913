package com.syravio.temon_mainboard.boards.chuanyi.protocol

import java.util.ArrayList

/**
 * Streaming decoder for the Chuanyi serial-board protocol.
 *
 * Reads do not align to frame boundaries, so this decoder keeps unprocessed
 * bytes between calls and extracts every valid frame in order.
 */
internal class ChuanyiFrameDecoder {
    private val pending = ArrayList<Byte>()

    @Synchronized
    fun append(hexData: String?): List<ChuanyiFrame> {
        // Input that is not valid hex is dropped whole and leaves buffered bytes untouched.
        val bytes = ChuanyiFrameCodec.decodeHex(hexData) ?: return emptyList()
        return append(bytes)
    }

    @Synchronized
    fun append(data: ByteArray, length: Int = data.size): List<ChuanyiFrame> {
        // A negative length copies nothing, and one past the array size copies all of it.
        for (index in 0 until length.coerceIn(0, data.size)) {
            pending += data[index]
        }

        val frames = mutableListOf<ChuanyiFrame>()
        while (true) {
            val headerIndex = findHeader()
            if (headerIndex < 0) {
                retainHeaderPrefix()
                break
            }
            // Bytes before the header are noise and are discarded.
            repeat(headerIndex) { pending.removeAt(0) }

            // The length byte is not available yet, so wait for more input.
            if (pending.size < ChuanyiFrameCodec.MIN_FRAME_BYTES) {
                break
            }
            val declaredFrameSize = ChuanyiFrameCodec.MIN_FRAME_BYTES +
                pending[4].toInt().and(0xFF)
            if (pending.size < declaredFrameSize) {
                // The length/checksum are not available yet. Never let a byte
                // inside the later header get discarded as noise.
                val nextHeader = findHeader(startIndex = 1)
                // findHeader(1) returns -1 or an index of at least 1, so this means there is no
                // later header.
                if (nextHeader <= 0) {
                    break
                }
                repeat(nextHeader) { pending.removeAt(0) }
                continue
            }

            val frameBytes = ByteArray(declaredFrameSize) { pending[it] }
            val frame = ChuanyiFrameCodec.decode(frameBytes)
            if (frame == null) {
                // The first header was accidental. Removing one byte preserves
                // a possible later valid frame.
                pending.removeAt(0)
                continue
            }
            frames += frame
            // Bytes are consumed only after a successful decode, so a failed candidate loses just
            // one byte.
            repeat(declaredFrameSize) { pending.removeAt(0) }
        }

        trimPending()
        return frames
    }

    @Synchronized
    fun reset() {
        pending.clear()
    }

    private fun findHeader(startIndex: Int = 0): Int {
        // The loop stops one short of the end because a header is the two-byte pair FF 00.
        for (index in startIndex until pending.lastIndex) {
            if (pending[index].toUByteInt() == 0xFF &&
                pending[index + 1].toUByteInt() == 0x00
            ) {
                return index
            }
        }
        return -1
    }

    private fun retainHeaderPrefix() {
        // A trailing FF may be the first half of a header split across reads, so it is kept.
        val keep = if (pending.lastOrNull()?.toUByteInt() == 0xFF) 1 else 0
        while (pending.size > keep) {
            pending.removeAt(0)
        }
    }

    /**
     * At most one maximum-size frame stays buffered, and the oldest bytes are dropped first.
     */
    private fun trimPending() {
        while (pending.size > ChuanyiFrameCodec.MAX_FRAME_BYTES) {
            pending.removeAt(0)
        }
    }

    private fun Byte.toUByteInt(): Int = toInt() and 0xFF
}

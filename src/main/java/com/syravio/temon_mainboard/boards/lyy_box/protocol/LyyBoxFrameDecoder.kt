/*
 * Rebuilds frames from hex chunks that may split or merge frames. append adds bytes to a buffer
 * kept between calls, and next scans that buffer for a header. It then waits for a complete frame
 * and checks its checksum before removing it.
 */
package com.syravio.temon_mainboard.boards.lyy_box.protocol

class LyyBoxFrameDecoder {
    private val pending = ArrayDeque<Byte>()

    private fun next(): LyyBoxFrame? {
        while (pending.size >= 2) {
            // On any mismatch only one byte is dropped, so a real header inside noise or inside a
            // rejected frame is still found.
            if (pending.first().u8() != LyyBoxFrameCodec.HEADER_0 ||
                pending[1].u8() != LyyBoxFrameCodec.HEADER_1
            ) {
                pending.removeFirst()
                continue
            }
            if (pending.size < 3) return null
            val dataLength = pending[2].u8()
            // A zero length leaves no room for a command byte, so the header is treated as false.
            if (dataLength == 0) { pending.removeFirst(); continue }
            val frameLength = dataLength + 5
            // When a frame is incomplete, its bytes are kept and the decoder waits for the next
            // append.
            if (pending.size < frameLength) return null
            val frame = ByteArray(frameLength) { pending[it] }
            val data = frame.copyOfRange(3, 3 + dataLength)
            val checksum = LyyBoxFrameCodec.checksum(dataLength, data)
            val declared = (frame[frame.lastIndex - 1].u8() shl 8) or frame.last().u8()
            if (declared == checksum) {
                repeat(frameLength) { pending.removeFirst() }
                return LyyBoxFrame(dataLength, data[0].u8(), data, frame.toHex())
            }
            pending.removeFirst()
        }
        return null
    }

    fun append(hex: String?): List<LyyBoxFrame> {
        // Invalid hex returns an empty list and leaves the buffer untouched.
        hex.toBytes()?.forEach(pending::addLast) ?: return emptyList()
        // At most 512 bytes are kept, with the oldest dropped first, so data that never forms a
        // valid frame cannot grow the buffer without bound.
        while (pending.size > MAX_PENDING_BYTES) pending.removeFirst()
        // Drains every complete frame now available, in arrival order.
        return buildList { while (true) add(next() ?: break) }
    }

    private companion object { const val MAX_PENDING_BYTES = 512 }
}

/*
 * Buffers incoming bytes and repeatedly searches them for the earliest offset where a CRC-valid
 * frame starts, taking the longest match of up to 80 bytes. The bytes before that frame are
 * dropped together with the frame, and the search repeats until no frame is found.
 */
package com.syravio.temon_mainboard.boards.xj112a.protocol

/** Synchronized reassembler that extracts CRC-valid XJ112A frames from a byte stream. */
class Xj112aFrameDecoder {
    private val pending = ArrayList<Byte>()
    @Synchronized fun reset() = pending.clear()
    @Synchronized fun append(data: ByteArray, length: Int = data.size): List<Xj112aFrame> {
        // The length is clamped, so a negative length adds nothing and an oversized one adds the
        // whole array.
        val count = length.coerceIn(0, data.size)
        pending += data.slice(0 until count)
        val out = mutableListOf<Xj112aFrame>()
        while (pending.size >= 4) {
            val bytes = pending.toByteArray()
            var decoded: Xj112aFrame? = null
            var decodedSize = 0
            search@ for (start in bytes.indices) {
                val maxSize = minOf(bytes.size - start, Xj112aFrameCodec.MAX_RESPONSE_BYTES)
                for (size in minOf(maxSize, 80) downTo 4) {
                    val candidate = bytes.copyOfRange(start, start + size)
                    decoded = Xj112aFrameCodec.decodeBytes(candidate)
                    if (decoded != null) {
                        decodedSize = size
                        repeat(start) { pending.removeAt(0) }
                        break@search
                    }
                }
            }
            if (decoded != null) {
                out += decoded
                repeat(decodedSize) { pending.removeAt(0) }
            } else {
                break
            }
        }
        // When no frame is found, only the newest 80 bytes are kept, since no longer candidate is
        // ever tried.
        while (pending.size > 80) pending.removeAt(0)
        return out
    }
}

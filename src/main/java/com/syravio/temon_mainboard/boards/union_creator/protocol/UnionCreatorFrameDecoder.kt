/*
 * Reassembles frames from a byte stream that may arrive in arbitrary chunks. `append` adds bytes
 * to a pending buffer, then repeatedly finds the 80 04 09 header, drops any junk before it, and
 * removes each buffered frame whose trailing additive checksum matches. Incomplete frames stay
 * buffered for the next call, and without a header only a possible partial header at the tail is
 * kept. Both public methods are synchronized on the instance, so an append and a reset never
 * interleave on the buffer, and `reset` discards everything pending.
 */
package com.syravio.temon_mainboard.boards.union_creator.protocol

class UnionCreatorFrameDecoder {
    private val pending = ArrayList<Byte>()

    @Synchronized
    fun append(data: ByteArray, length: Int = data.size): List<ByteArray> {
        // The length is clamped, so a negative length adds nothing and an oversized one adds the
        // whole array.
        pending.addAll(data.take(length.coerceIn(0, data.size)))
        val frames = mutableListOf<ByteArray>()
        while (true) {
            val start = findHeader()
            if (start < 0) {
                retainHeaderPrefix()
                break
            }
            repeat(start) { pending.removeAt(0) }
            if (pending.size < MIN_FRAME_SIZE) break
            val command = pending[3].toInt() and 0xFF
            val declaredLength = pending[4].toInt() and 0xFF
            // The declared length counts the data plus the checksum, so version's declared 1 gives
            // a 6-byte frame.
            val totalLength = declaredLength + 5
            // A cycle frame declaring length 6 may also arrive as a 12-byte frame.
            val candidates = if (command == 0x0B && declaredLength == 6) {
                listOf(12, totalLength)
            } else {
                listOf(totalLength)
            }.filter { it in MIN_FRAME_SIZE..MAX_FRAME_SIZE }
            // For a cycle reply, 12 bytes are tried before 11, and the first size that is fully
            // buffered and passes the checksum wins.
            val complete = candidates.firstOrNull { size ->
                pending.size >= size && checksumMatches(size)
            }
            if (complete != null) {
                frames += ByteArray(complete) { pending[it] }
                repeat(complete) { pending.removeAt(0) }
                continue
            }
            // Wait for more data while a candidate frame is still incomplete; otherwise drop the bad header byte.
            if (candidates.any { pending.size < it }) break
            pending.removeAt(0)
        }
        return frames
    }

    @Synchronized
    fun reset() {
        pending.clear()
    }

    private fun checksumMatches(size: Int): Boolean {
        var sum = 0
        val last = size - 1
        repeat(last) { sum = (sum + (pending[it].toInt() and 0xFF)) and 0xFF }
        return sum == (pending[last].toInt() and 0xFF)
    }

    private fun findHeader(): Int {
        // With fewer than 3 bytes the range is empty and -1 is returned.
        for (offset in 0..pending.size - 3) {
            if (pending[offset].toInt() and 0xFF == 0x80 &&
                pending[offset + 1].toInt() and 0xFF == 0x04 &&
                pending[offset + 2].toInt() and 0xFF == 0x09
            ) return offset
        }
        return -1
    }

    // Keeps only trailing bytes that could be the start of a header split across reads.
    private fun retainHeaderPrefix() {
        val suffix = pending.takeLast(2).map { it.toInt() and 0xFF }
        val keep = when {
            suffix == listOf(0x80, 0x04) -> 2
            pending.lastOrNull()?.toInt()?.and(0xFF) == 0x80 -> 1
            else -> 0
        }
        // Only the last `keep` bytes survive, for example a trailing 80 04 waiting for its 09.
        while (pending.size > keep) pending.removeAt(0)
    }

    private companion object {
        /**
         * A minimum frame is three header bytes, command, length and checksum.
         */
        const val MIN_FRAME_SIZE = 6
        const val MAX_FRAME_SIZE = 260
    }
}

package com.syravio.temon_mainboard.boards.lb

/**
 * Splits and filters streaming bytes into 20-byte LB frames. A byte window must
 * pass both CRC and the LB address whitelist before it is accepted.
 */
class LbFrameDecoder(private val adjustedCrc: Boolean = true) {
    private val pending = ArrayList<Byte>()

    @Synchronized
    fun append(data: ByteArray, length: Int = data.size): List<LbFrame> {
        pending.addAll(data.take(length.coerceIn(0, data.size)))
        val frames = ArrayList<LbFrame>()
        while (pending.size >= LbFrameCodec.FRAME_BYTES) {
            // Finds the first window that passes both CRC and the address whitelist; any bytes
            // before it are discarded with the frame.
            val start = (0..pending.size - LbFrameCodec.FRAME_BYTES).firstOrNull { index ->
                val bytes = ByteArray(LbFrameCodec.FRAME_BYTES) { pending[index + it] }
                LbFrameCodec.decodeBytes(bytes, adjustedCrc)?.address in LbCommandBuilder.VALID_ADDRESSES
            } ?: break
            val bytes = ByteArray(LbFrameCodec.FRAME_BYTES) { pending[start + it] }
            // Cannot fail, because these bytes just passed the same check.
            frames += requireNotNull(LbFrameCodec.decodeBytes(bytes, adjustedCrc))
            repeat(start + LbFrameCodec.FRAME_BYTES) { pending.removeAt(0) }
        }
        // No window matched, so keep only the last 19 bytes, which later data may still complete
        // into a frame.
        if (pending.size >= LbFrameCodec.FRAME_BYTES) {
            repeat(pending.size - LbFrameCodec.FRAME_BYTES + 1) { pending.removeAt(0) }
        }
        return frames
    }

    @Synchronized
    fun reset() = pending.clear()
}

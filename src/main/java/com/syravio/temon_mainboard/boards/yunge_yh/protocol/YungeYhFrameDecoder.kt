package com.syravio.temon_mainboard.boards.yunge_yh.protocol

/** Reassembles CRC-valid YH reply frames from serial reads; bytes that start no frame are dropped. */
class YungeYhFrameDecoder {
    private val pending = ArrayList<Byte>()

    @Synchronized
    fun reset() = pending.clear()

    @Synchronized
    fun append(data: ByteArray, length: Int = data.size): List<YungeYhFrame> {
        pending += data.take(length.coerceIn(0, data.size))
        val frames = mutableListOf<YungeYhFrame>()
        while (pending.isNotEmpty()) {
            val size = YungeYhFrameCodec.replyLength(pending) ?: break
            val known = size in 4..YungeYhFrameCodec.MAX_FRAME_BYTES
            // A frame of known size waits for its last byte; a CRC mismatch drops one byte.
            if (known && pending.size < size) break
            val frame = if (known) YungeYhFrameCodec.decodeBytes(pending.subList(0, size).toByteArray()) else null
            if (frame == null) {
                pending.removeAt(0)
                continue
            }
            frames += frame
            repeat(size) { pending.removeAt(0) }
        }
        while (pending.size > YungeYhFrameCodec.MAX_FRAME_BYTES) pending.removeAt(0)
        return frames
    }
}

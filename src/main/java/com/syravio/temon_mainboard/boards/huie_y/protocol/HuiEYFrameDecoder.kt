/*
 * Collects HEX chunks in pending and cuts out every complete frame that passes
 * HuiEYFrameCodec.decode. append and reset lock on the same instance, so they never change pending
 * at the same time.
 */
package com.syravio.temon_mainboard.boards.huie_y.protocol

import com.syravio.temon_mainboard.runtime.indexOfAtByte

/**
 * HUI E Y 协议增量分帧器
 * 用于从连续串口HEX数据中提取完整协议帧
 */
class HuiEYFrameDecoder {
    private var pending = ""

    @Synchronized
    fun append(hexData: String?): List<HuiEYFrame> {
        val value = HuiEYFrameCodec.normalize(hexData) ?: return emptyList()
        pending += value

        val frames = mutableListOf<HuiEYFrame>()
        while (true) {
            val start = pending.indexOfAtByte("FE")
            if (start < 0) {
                // normalize passes whole bytes only, so no one-byte header can be left half-received.
                pending = ""
                break
            }

            if (start > 0) pending = pending.drop(start)

            // Seven bytes (14 chars) are needed before the length byte at chars 12..13 can be
            // read.
            if (pending.length < 14) break

            // 当前帧在缓存中最小长度至少要保证包含LEN字段
            val length = pending.substring(12, 14).toIntOrNull(radix = 16)
            if (length == null || length !in HuiEYFrameCodec.MIN_FRAME_BYTES..HuiEYFrameCodec.MAX_FRAME_BYTES) {
                // A bad length means this FE was not a real header. Dropping one byte lets the
                // next FE be tried.
                pending = pending.drop(2)
                continue
            }

            val frameHexLength = length * 2
            // A partial frame stays buffered until later chunks complete it.
            if (pending.length < frameHexLength) break

            val frame = HuiEYFrameCodec.decode(pending.substring(0, frameHexLength))

            pending =
                if (frame != null) {
                    frames.add(frame)
                    pending.drop(frameHexLength)
                } else {
                    pending.drop(2)
                }
        }

        // Keeps at most 128 chars, the size of one 64-byte frame, and discards older data.
        if (pending.length > 128) pending = pending.takeLast(128)

        return frames
    }

    @Synchronized
    fun reset() {
        pending = ""
    }
}

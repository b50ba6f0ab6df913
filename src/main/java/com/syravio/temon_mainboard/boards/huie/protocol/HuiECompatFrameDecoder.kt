/*
 * Splits a streamed hex string into frames by finding the 0D24 header and the next 0D0A tail, and
 * keeps unmatched text in pending between append calls. Unlike HuiEFrameDecoder, it checks neither
 * the length field nor the checksum, so any span from header to tail becomes a HuiEFrame; reset
 * clears the buffer.
 */
package com.syravio.temon_mainboard.boards.huie.protocol

import com.syravio.temon_mainboard.runtime.indexOfAtByte

/**
 * 按帧头 0D24 和帧尾 0D0A 切分的 HuiE 字节流组帧器。
 */
class HuiECompatFrameDecoder {
    private var pending: String = ""

    @Synchronized
    fun append(hexData: String?): List<HuiEFrame> {
        val incoming = HuiEFrameCodec.normalize(hexData) ?: return emptyList()
        pending += incoming
        return buildList {
            while (true) {
                val start = pending.indexOf(HEADER, startIndex = 0)
                if (start < 0) {
                    // A trailing 0D may be the first half of a header split across chunks, so it
                    // is kept.
                    pending = if (pending.endsWith(HEADER_PREFIX)) HEADER_PREFIX else ""
                    break
                }
                if (start > 0) pending = pending.drop(start)
                // The tail is sought past the header and one byte, so a frame has at least five.
                val end = pending.indexOfAtByte(TAIL, HEADER.length + 2)
                if (end < 0) {
                    val secondHeader = pending.lastIndexOf(HEADER)
                    if (secondHeader > 0) pending = pending.drop(secondHeader)
                    break
                }
                val hexEnd = end + TAIL.length
                // Searching backward from the tail finds any later header before it, which means
                // the earlier frame was cut off, so that frame is dropped. For 0D24AA0D0A, the
                // tail is at 6 and the only header is at 0, which gives a 5-byte frame.
                val nextFrame = pending.lastIndexOf(HEADER, startIndex = end)
                if (nextFrame > 0) {
                    pending = pending.drop(nextFrame)
                    continue
                }
                val frameHex = pending.substring(0, hexEnd)
                pending = pending.drop(hexEnd)
                val bytes = runCatching {
                    IntArray(frameHex.length / 2) { index ->
                        frameHex.substring(index * 2, index * 2 + 2).toInt(16)
                    }
                }.getOrNull() ?: continue
                add(HuiEFrame(frameHex, bytes))
            }
            if (pending.length > 1024) {
                pending = pending.takeLast(1024)
            }
        }
    }

    @Synchronized
    fun reset() {
        pending = ""
    }

    private companion object {
        const val HEADER = "0D24"
        const val HEADER_PREFIX = "0D"
        const val TAIL = "0D0A"
    }
}

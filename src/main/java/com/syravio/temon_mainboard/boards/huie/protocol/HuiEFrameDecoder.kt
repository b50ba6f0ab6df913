/*
 * Assembles validated frames from a hex stream and buffers partial input in pending across append
 * calls. Each pass finds a header, reads the length, waits for that many bytes and passes them to
 * HuiEFrameCodec.decode. On a bad length or a failed decode, it drops the leading 0D and searches
 * again.
 */
package com.syravio.temon_mainboard.boards.huie.protocol

/**
 * Reads the frame length from bytes 2-3 (little endian) and waits until
 * the whole frame has arrived before decoding it.
 */
class HuiEFrameDecoder {
    private var pending: String = ""

    @Synchronized
    fun append(hexData: String?): List<HuiEFrame> {
        val incoming = HuiEFrameCodec.normalize(hexData) ?: return emptyList()
        pending += incoming
        return buildList {
            while (true) {
                val start = pending.indexOf(HEADER, startIndex = 0)
                if (start < 0) {
                    pending = if (pending.endsWith(HEADER_PREFIX)) HEADER_PREFIX else ""
                    break
                }
                if (start > 0) pending = pending.drop(start)
                if (pending.length < LENGTH_PREFIX_CHARS) break

                // The low byte comes first: 0D241800 gives 0x18, so the frame needs 24 bytes,
                // which is 48 hex characters.
                val length = pending.substring(4, 6).toIntOrNull(16)?.let { low ->
                    val high = pending.substring(6, 8).toIntOrNull(16) ?: return@let -1
                    low or (high shl 8)
                } ?: -1

                if (length !in HuiEFrameCodec.MIN_FRAME_BYTES..HuiEFrameCodec.MAX_FRAME_BYTES) {
                    pending = pending.drop(HEADER_PREFIX.length)
                    continue
                }

                val lengthChars = length * 2
                if (pending.length < lengthChars) {
                    // The search starts past the current header; a header further on means this
                    // frame was cut off, so the partial data is abandoned.
                    val nextHeader = pending.indexOf(HEADER, HEADER.length)
                    if (nextHeader > 0) {
                        pending = pending.drop(nextHeader)
                        continue
                    }
                    break
                }

                val frameHex = pending.substring(0, lengthChars)
                val frame = HuiEFrameCodec.decode(frameHex)
                if (frame == null) {
                    pending = pending.drop(HEADER_PREFIX.length)
                    continue
                }

                add(frame)
                pending = pending.drop(lengthChars)
            }
            // Keeps only the last 1024 hex characters, the length of a 512-byte frame.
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
        const val LENGTH_PREFIX_CHARS = 8
    }
}

/*
 * Reassembles hex-encoded frames from chunks that may split a frame or join several, carrying
 * unfinished data between calls in one buffer. extractFrames appends each normalized chunk, walks
 * the buffer one byte at a time, and relies on HexFrameParser for the frame lengths of each
 * function code and for frame validity. reset drops any carried data.
 */
package unnamed

class FrameParser7 {

    /**
     * Hex text not yet returned as frames, two characters per byte, kept between extractFrames
     * calls and cleared only by reset.
     */
    private var buffer = ""

    /**
     * 将新数据拼到缓冲区后切出所有完整帧，未完整的部分留待下次拼接。
     */
    @Synchronized
    fun extractFrames(chunk: String?): List<String> {
        // A chunk that normalizes to null leaves the buffer unchanged and yields no frames.
        val normalized = HexFrameParser.normalizeHex(chunk) ?: return emptyList()
        buffer += normalized
        val frames = mutableListOf<String>()

        var i = 0
        // i counts hex characters, and at least four are needed because the function code is the
        // second byte, read from i+2 to i+4.
        while (i + 4 <= buffer.length) {
            val functionCode = buffer.substring(i + 2, i + 4).toIntOrNull(16)
            // An unparsable code, or one with no known lengths, gives an empty array, so the loop
            // only steps one byte forward.
            val expectedLengths = functionCode?.let { HexFrameParser.getFrameLengths(it) } ?: intArrayOf()

            if (expectedLengths.isNotEmpty()) {
                val available = buffer.length - i
                val matchedFrame = c6.Y(expectedLengths)
                    .firstNotNullOfOrNull { len ->
                        val byteLength = len * 2
                        if (available < byteLength) return@firstNotNullOfOrNull null
                        val frame = buffer.substring(i, i + byteLength)
                        frame.takeIf(HexFrameParser::isValidFrame)
                    }

                if (matchedFrame != null) {
                    frames += matchedFrame
                    i += matchedFrame.length
                    continue
                }

                // This cannot be null because expectedLengths was checked non-empty. With lengths
                // 5 and 8 and 12 characters left, a failed 5-byte candidate leads to a wait, since
                // 12 is less than 16.
                val longestExpected = expectedLengths.maxOrNull()!!
                // If the longest expected frame is not fully buffered yet, keep from here and wait
                // for more data.
                if (available < longestExpected * 2) {
                    buffer = buffer.drop(i)
                    trimBuffer()
                    return frames
                }
            }

            // No frame starts at this position, so the scan moves ahead one byte to resynchronize.
            i += 2
        }

        // The characters consumed by the scan are dropped before the remainder is stored for the
        // next call.
        buffer = v91.A0(
            buffer.let { if (i > 0) it.drop(i) else it },
            2,
        )

        return frames
    }

    @Synchronized
    fun reset() {
        buffer = ""
    }

    fun trimBuffer() {
        // This acts only when more than 30 hex characters (MAX_FRAME_BYTES of 15 bytes times two)
        // are held. It is called from extractFrames while that method's lock is held.
        if (buffer.length > MAX_FRAME_BYTES * 2) {
            buffer = v91.A0(buffer, MAX_FRAME_BYTES * 2)
        }
    }

    private companion object {
        const val MAX_FRAME_BYTES = 15
    }
}

package com.syravio.temon_mainboard.boards.m2301_wz_dcm1p

/**
 * The two serial streams are buffered separately, and bytes left over after a call are kept for
 * the next append.
 */
class M2301WzDcm1pFrameAccumulator {
    private var m2301 = ByteArray(0)
    private var wz = ByteArray(0)

    fun appendM2301(data: ByteArray): List<ByteArray> {
        m2301 += data
        val frames = mutableListOf<ByteArray>()
        while (m2301.isNotEmpty()) {
            // When no length can be read, at most one byte is dropped and the call returns, so up
            // to two buffered bytes (address and function) wait for more data.
            val length = M2301WzDcm1pFrames.m2301FrameLength(m2301) ?: run {
                // No frame length can be determined yet: skip one byte.
                if (m2301.size > 2) {
                    m2301 = m2301.copyOfRange(1, m2301.size)
                }
                return frames
            }
            // An incomplete frame stays buffered until later appends complete it.
            if (length <= 0 || m2301.size < length) break
            val frame = m2301.copyOf(length)
            m2301 = m2301.copyOfRange(length, m2301.size)
            // A frame that fails the Modbus check is still consumed, then dropped.
            if (M2301WzDcm1pFrames.validModbus(frame)) frames += frame
        }
        return frames
    }

    fun appendWz(data: ByteArray): List<ByteArray> {
        wz += data
        val frames = mutableListOf<ByteArray>()
        while (wz.isNotEmpty()) {
            // Resynchronise on the 0xAA frame header.
            val startIndex = wz.indexOfFirst { it.toInt() and 0xFF == 0xAA }
            if (startIndex < 0) {
                wz = wz.copyOfRange(1, wz.size)
                break
            }
            if (startIndex > 0) {
                wz = wz.copyOfRange(startIndex, wz.size)
            }
            // Bytes from the header onward are kept until the length is known and the frame is
            // complete.
            val length = M2301WzDcm1pFrames.wzFrameLength(wz) ?: return frames
            if (length <= 0) break
            if (wz.size < length) return frames
            val frame = wz.copyOf(length)
            wz = wz.copyOfRange(length, wz.size)
            if (M2301WzDcm1pFrames.validWz(frame)) frames += frame
        }
        return frames
    }

    /**
     * Any partial frame in either buffer is discarded.
     */
    fun reset() {
        m2301 = ByteArray(0)
        wz = ByteArray(0)
    }
}

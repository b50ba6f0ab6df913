/*
 * Reassembles checksum-checked frames from bytes that arrive in arbitrary chunks, keeping
 * leftovers in pending between calls. extractFrames appends the input and loops: it finds the
 * header, drops the bytes before it, reads the command and length bytes, and tries the candidate
 * lengths. A frame whose checksum passes is emitted and removed. If bytes are still missing it
 * waits for the next call, and if every candidate fails it drops one byte and searches again. When
 * no header is found, discardInvalidPrefix keeps only a possible partial header at the tail.
 */
package unnamed

/**
 * 帧解析器：从累积的字节流中提取完整帧
 *
 * 帧以 0x80 0x04 0x09 开头，第 4 字节为指令，第 5 字节为数据长度，最后一字节为校验和。
 *
 * 校验和：最后一字节之前所有字节的累加和取最低字节。
 */
class FrameParser {

    private companion object {
        /** 最小帧长度 */
        const val MIN_FRAME_SIZE = 6

        /** 最大帧长度 */
        const val MAX_FRAME_SIZE = 260
    }

    /** 已累积但未消费的字节缓冲区 */
    private val pending = mutableListOf<Byte>()

    /**
     * 向缓冲区追加字节并提取所有完整且校验通过的帧
     *
     * 不完整的数据会保留在缓冲区中等待下次拼接。
     *
     * @param data 要追加的原始字节数组
     * @param length 要处理的字节数（默认全部）
     * @return 已提取的完整帧列表，按输入顺序排列
     */
    @Synchronized
    fun extractFrames(data: ByteArray, length: Int = data.size): List<ByteArray> {
        // A length of 10 on a 4-byte array appends only 4 bytes, and a negative length appends
        // none.
        val validLength = length.coerceIn(0, data.size)
        validLength.let { for (i in 0 until it) pending.add(data[i]) }

        val frames = ArrayList<ByteArray>()
        while (true) {
            val startIndex = findFrameStart()
            if (startIndex < 0) {
                discardInvalidPrefix()
                return frames
            }

            repeat(startIndex) { pending.removeAt(0) }

            // Index 4, the length byte, is read next, so at least 6 bytes must be buffered.
            if (pending.size < MIN_FRAME_SIZE) return frames

            val cmd = pending[3].toInt() and 0xFF
            val len = pending[4].toInt() and 0xFF
            // A length byte of 6 gives 11 bytes.
            val minFrameLen = len + 5  // 数据长度 + 5

            // 指令 0x0B 且数据长度为 6 时兼容两种长度：
            // 先试 12 字节，再试标准长度，两者差 1 字节。
            val candidateLens: List<Int> = when {
                // A length byte of 0 gives 5, which the range filter drops. With an empty
                // candidate list, neither branch below matches, so one byte is dropped.
                cmd == 0x0B && len == 0x06 -> listOf(12, minFrameLen)
                else -> listOf(minFrameLen)
            }.filter { it in MIN_FRAME_SIZE..MAX_FRAME_SIZE }.distinct()

            // 尝试每种候选长度，返回第一个校验通过的
            val validLen = candidateLens.firstOrNull { candidate ->
                pending.size >= candidate && isChecksumValid(candidate)
            }

            if (validLen != null) {
                val frame = ByteArray(validLen) { pending[it] }
                frames.add(frame)
                // Removing the emitted bytes leaves pending starting at whatever follows the
                // frame, so the next pass begins there.
                repeat(validLen) { pending.removeAt(0) }
            } else if (candidateLens.any { pending.size < it }) {
                // 数据不足：等待后续字节
                break
            } else {
                // 数据够但全部校验失败：丢弃一个字节
                pending.removeAt(0)
            }
        }
        return frames
    }

    /**
     * 校验帧的 checksum：最后一字节之前的累加和取最低字节
     *
     * @param frameSize 帧总长度（含校验和字节）
     * @return 校验通过返回 true
     */
    fun isChecksumValid(frameSize: Int): Boolean {
        // Masking at each step keeps the sum in 0..255. For example, 0x80 + 0x04 + 0x09 gives
        // 0x8D.
        val calculated = (0 until frameSize - 1).fold(0) { acc, i ->
            (acc + (pending[i].toInt() and 0xFF)) and 0xFF
        }
        val expected = pending[frameSize - 1].toInt() and 0xFF
        return calculated == expected
    }

    /**
     * 在当前缓冲区中查找帧的起始位置
     *
     * 扫描 0x80 0x04 0x09 序列
     *
     * @return 帧起始位置的索引，未找到返回 -1
     */
    fun findFrameStart(): Int {
        // Stopping three bytes from the end keeps i + 2 in range, and a buffer under 3 bytes
        // returns -1 at once.
        val searchEnd = pending.size - 3
        if (searchEnd < 0) return -1

        for (i in 0..searchEnd) {
            if ((pending[i].toInt() and 0xFF) == 0x80 &&
                (pending[i + 1].toInt() and 0xFF) == 0x04 &&
                (pending[i + 2].toInt() and 0xFF) == 0x09
            ) {
                return i
            }
        }

        return -1
    }

    /**
     * 清理缓冲区中无法构成帧起始的字节
     *
     * 末尾两字节为 0x80 0x04 时保留这两字节；否则最后一字节为 0x80 时保留它；其余全部清除。
     */
    fun discardInvalidPrefix() {
        val tail = pending.takeLast(2).map { it.toInt() and 0xFF }
        // Tail bytes 0x80 0x04 keep 2 bytes. A single trailing 0x80 keeps 1, because then the last
        // byte is not 0x04.
        val isAlreadyHeader = tail == listOf(0x80, 0x04)

        // 如果最后一个字节是帧起始标记的第一个字节，保留它
        val keepLast = pending.lastOrNull()?.let { it.toInt() and 0xFF == 0x80 } ?: false

        if (isAlreadyHeader || keepLast) {
            // The kept bytes might be the start of another frame
            val keepCount = if (isAlreadyHeader) 2 else 1
            while (pending.size > keepCount) pending.removeAt(0)
        } else {
            pending.clear()
        }
    }
}

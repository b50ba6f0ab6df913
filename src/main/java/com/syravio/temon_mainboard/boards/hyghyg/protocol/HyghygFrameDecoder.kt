package com.syravio.temon_mainboard.boards.hyghyg.protocol

/**
 * HYGHYG 帧解码器 —— 从字节流中提取帧。
 *
 * 处理粘包、拆包、部分帧和前导噪声字节。
 */
internal class HyghygFrameDecoder {

    private val pending = ArrayList<Byte>()

    @Synchronized
    fun append(data: ByteArray, length: Int = data.size): List<HyghygFrame> {
        // Length is clamped, so a negative length appends nothing and a length past the array
        // appends all of it.
        val safeLen = length.coerceIn(0, data.size)
        data.copyOfRange(0, safeLen).forEach { pending.add(it) }
        val result = mutableListOf<HyghygFrame>()

        while (true) {
            // 使用 findHeader() 查找真正的帧头（0xFF 后跟 0xAA、0xEE 或 0x55）。
            val headerAt = findHeader()
            if (headerAt < 0) {
                // 未找到帧头——仅保留可能属于下一帧开头的尾部字节
                retainPrefix()
                break
            }

            // 若帧头前第二个字节为 0xFD，则帧头前一个字节为 ST 字节，作为前缀保留。
            val stByte = if (headerAt >= 2 && pending[headerAt - 2].toUnsigned() == 0xFD) {
                pending[headerAt - 1]
            } else null

            // 丢弃帧头之前的字节（保留可能的 0xFD 与 ST 字节）。
            val discardBefore = headerAt - (if (stByte != null) 2 else 0)
            repeat(discardBefore) { pending.removeFirst() }

            // 现在 pending 以帧头开始（或以 0xFD 与 ST 字节开始）
            val prefix = stByte?.toUnsigned()  // prefix = ST 字节

            // 需要：[可选 0xFD ST] [0xFF] [direction] [length] ...，帧长度为 length + 6
            val stOffset = if (prefix != null) 2 else 0
            if (pending.size < stOffset + 7) break // 帧至少需要 7 字节
            val dataLength = pending[stOffset + 2].toUnsigned()
            // Total length is the length byte plus 6, so a length byte of 16 gives a 22-byte
            // frame. The range 7..261 accepts length bytes 1..255 only, and 0 is rejected.
            val totalLen = dataLength + 6
            if (totalLen !in 7 until 262) {
                pending.removeFirst()
                continue
            }
            if (pending.size < stOffset + totalLen) {
                // 帧不完整——尝试继续寻找下一个帧头
                val nextHeader = findCompleteFrameHeader(stOffset + 1)
                if (nextHeader >= 0) {
                    // 丢弃下一个完整帧头之前的字节（保留其前的 0xFD 与 ST 字节）
                    val stBefore = nextHeader >= 2 && pending[nextHeader - 2].toUnsigned() == 0xFD
                    val discard = nextHeader - (if (stBefore) 2 else 0)
                    repeat(discard) { pending.removeFirst() }
                    continue
                }
                // 等待更多数据
                break
            }

            // The copy skips the 0xFD and ST bytes, so the codec sees only the frame starting at
            // 0xFF.
            val bytes = ByteArray(totalLen) { index ->
                pending[index + stOffset].toByte()
            }
            val frame = HyghygFrameCodec.decode(bytes)
            if (frame != null) {
                result += frame.copy(route = prefix)
                // 消耗前缀 + 帧字节
                repeat(stOffset + totalLen) { pending.removeFirst() }
            } else {
                // 解码失败——丢弃第一个字节，继续寻找下一个帧头
                pending.removeFirst()
            }
        }

        // 防止无限增长：pending 最多保留一个最大帧长度（261 字节）加 0xFD 与 ST 前缀（共 263 字节）。
        while (pending.size > 263) {
            pending.removeFirst()
        }
        return result
    }

    @Synchronized
    fun append(hex: String?): List<HyghygFrame> {
        val normalized = HyghygFrameCodec.normalize(hex) ?: return emptyList()
        return append(normalized.toHexBytes())
    }

    @Synchronized
    fun reset() = pending.clear()

    /**
     * Returns -1 when none is found. A 0xFF as the last byte never matches, because its second
     * byte is needed.
     */
    private fun findHeader(startIndex: Int = 0): Int {
        return pending.indices.firstOrNull { index ->
            if (index < startIndex) return@firstOrNull false
            if (index + 1 >= pending.size) return@firstOrNull false
            pending[index].toUnsigned() == 0xFF &&
                pending[index + 1].toUnsigned() in setOf(0xAA, 0xEE, 0x55)
        } ?: -1
    }

    /** 查找下一个可解码的完整帧头——检查长度并尝试解码。 */
    private fun findCompleteFrameHeader(startIndex: Int): Int {
        var idx = startIndex
        while (true) {
            idx = findHeader(idx)
            if (idx < 0) return -1
            if (pending.size - idx < 7) { idx++; continue }
            val d = pending[idx + 2].toUnsigned()
            val tl = 6 + d
            if (tl !in 7 until 262 || pending.size - idx < tl) { idx++; continue }
            val bytes = ByteArray(tl) { pending[idx + it] }
            if (HyghygFrameCodec.decode(bytes) != null) return idx
            idx++
        }
    }

    /**
     * Keeps 0xFD, the ST byte and a trailing 0xFF when the third-to-last byte is 0xFD and the last
     * is 0xFF, otherwise 0xFD and the ST byte after it when the second-to-last byte is 0xFD,
     * otherwise a single trailing 0xFD or 0xFF, otherwise nothing.
     */
    private fun retainPrefix() {
        // 仅保留以 0xFF 或 ST 边界 0xFD 开头的尾部字节。
        val keepAfterSt = pending.size >= 2 && pending[pending.lastIndex - 1].toUnsigned() == 0xFD
        val stPrefix = keepAfterSt
        val keepLast = stPrefix
            || (pending.lastOrNull()?.toUnsigned() == 0xFD)
            || (pending.lastOrNull()?.toUnsigned() == 0xFF)
        val keepStHeader = pending.size >= 3 &&
            pending[pending.lastIndex - 2].toUnsigned() == 0xFD &&
            pending.last().toUnsigned() == 0xFF
        val keepCount = if (keepStHeader) 3 else if (stPrefix) 2 else if (keepLast) 1 else 0
        while (pending.size > keepCount) {
            pending.removeFirst()
        }
    }

    /**
     * Only whole pairs become bytes, so an odd trailing hex digit is ignored.
     */
    private fun String.toHexBytes(): ByteArray =
        ByteArray(length / 2) { index ->
            substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }

    private fun Byte.toUnsigned(): Int = toInt() and 0xFF
}

/*
 * parsePackets appends normalized hex to pending, then repeatedly aligns to a header, reads the
 * length, and either emits a frame from FrameCodec3.parseFrame or drops bytes and resyncs. It
 * finishes with trimPending. The pending buffer is the only state carried between calls.
 */
package unnamed

/**
 * hex 字符串流 → [HexFrame] 的增量切分器。
 *
 * 处理三件事：
 * 1. 用包头 `0D24` 重同步帧边界，跳过包头前的字符。
 * 2. 包头后两字节为小端帧长 `len`，取值 [8..512]，否则丢一字节重找。
 * 3. 不完整帧不向前吞噬：尾部不足一帧就把已识别完整帧返回，残留字符保留到下次追加。
 *
 * 缓存上限 1024 个字符。
 */
class PacketParser {

    /**
     * Unconsumed hex carried between calls; all lengths here are characters, two per byte.
     */
    private var pending: String = ""

    @Synchronized
    fun parsePackets(hexData: String?): List<HexFrame> {
        // 规整输入 hex；无效输入直接返回空列表。
        val body = FrameCodec3.normalizeHex(hexData) ?: return emptyList()
        pending = pending + body

        val out = mutableListOf<HexFrame>()

        loop@ while (true) {
            val headIndex = pending.indexOf(HEADER)
            if (headIndex < 0) {
                // 找不到 0D24 时，若以 0D 结尾则仅保留 0D，否则清空。
                pending = if (pending.endsWith(HEADER_PREFIX)) HEADER_PREFIX else ""
                break
            }
            if (headIndex > 0) {
                pending = pending.drop(headIndex)
            }

            // pending 至少 8 chars（4 头 + 4 长度）才能取 len；不够就停下等下次追加。
            if (pending.length < LENGTH_PREFIX_CHARS) break

            val lenLow = pending.substring(4, 6).toIntOrNull(radix = 16)
            val lenHigh = pending.substring(6, 8).toIntOrNull(radix = 16)
            // For 0D24 1000…, low 0x10 and high 0x00 give 16 bytes, so 32 characters; unreadable
            // hex gives -1, which fails the range check.
            val lenValue = if (lenLow != null && lenHigh != null) lenLow or (lenHigh shl 8) else -1

            // 长度非法：丢一字节重找。
            if (lenValue !in 8..512) {
                // Dropping two characters skips the current 0D, so the next search finds a later
                // header.
                pending = pending.drop(2)
                continue
            }

            val frameChars = lenValue * 2
            if (pending.length < frameChars) {
                // 长度信息完整但帧体未到：跳过当前头，找下一个 0D24；若没有就保留到下次。
                val nextHeader = pending.indexOf(HEADER, startIndex = 4)
                // Searching from 4 never returns 0, so <=0 means no later header, and the partial
                // frame stays at the front for the next call.
                if (nextHeader <= 0) break@loop
                pending = pending.drop(nextHeader)
                continue
            }

            val rawFrame = pending.substring(0, frameChars)
            val parsed = FrameCodec3.parseFrame(rawFrame)
            if (parsed != null) {
                out.add(parsed)
                pending = pending.drop(frameChars)
            } else {
                // 解析失败：丢一字节重找。
                pending = pending.drop(2)
            }
        }

        trimPending()
        return out
    }

    /** 缓存超过上限时只保留最后 1024 个字符。 */
    fun trimPending() {
        if (pending.length > MAX_PENDING_CHARS) {
            // The largest frame, 512 bytes, is exactly 1024 characters, so a full maximum frame
            // still fits.
            pending = pending.takeLast(MAX_PENDING_CHARS)
        }
    }

    private companion object {
        const val HEADER = "0D24"
        const val HEADER_PREFIX = "0D"
        const val LENGTH_PREFIX_CHARS = 8
        const val MAX_PENDING_CHARS = 1024
    }
}

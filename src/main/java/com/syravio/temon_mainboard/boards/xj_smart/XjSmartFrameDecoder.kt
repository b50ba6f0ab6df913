/*
 * Buffers raw bytes across calls and cuts out 30-byte candidates that start with 0xDB. Each
 * candidate goes to XjSmartFrameCodec.decode with the board id fixed at construction. append and
 * reset are synchronized on the instance, so calls to them on the shared pending buffer run one at
 * a time.
 */
package com.syravio.temon_mainboard.boards.xj_smart

/**
 * 字节流中可能黏包/拆包；此处缓存字节，按“以 0xDB 开头的 60 个 hex 字符”切帧。
 */
public class XjSmartFrameDecoder(
    private val boardId: String,
) {
    private val pending: ArrayList<Byte> = ArrayList()

    /** 追加接收到的原始字节（仅使用前 [length] 个），返回解出的完整帧列表（按顺序）。 */
    @Synchronized
    public fun append(data: ByteArray, length: Int = data.size): List<XjSmartFrame> {
        // A negative length adds nothing, and a length past data.size adds the whole array.
        val count = length.coerceIn(0, data.size)
        for (i in 0 until count) pending.add(data[i])

        val out = mutableListOf<XjSmartFrame>()
        while (pending.size >= XjSmartFrameCodec.FRAME_BYTES) {
            // For example, 3 noise bytes followed by a valid frame: the 3 bytes are dropped and
            // the frame is returned in the same call.
            val startIdx = pending.indexOfFirst { it.toUnsigned() == 0xDB }
            if (startIdx < 0) {
                // 全是噪声，清空
                pending.clear()
                break
            }
            if (startIdx > 0) {
                for (i in 0 until startIdx) pending.removeAt(0)
            }
            // A partial frame left after trimming stays pending until later appends complete it.
            if (pending.size < XjSmartFrameCodec.FRAME_BYTES) break

            val frameBytes = pending.subList(0, XjSmartFrameCodec.FRAME_BYTES).toByteArray()
            val frame = XjSmartFrameCodec.decode(frameBytes.toHex(), boardId)
            if (frame == null) {
                // 解码失败：丢掉一个字节继续同步
                pending.removeAt(0)
                continue
            }
            out.add(frame)
            for (i in 0 until XjSmartFrameCodec.FRAME_BYTES) pending.removeAt(0)
        }
        return out
    }

    @Synchronized
    public fun reset() {
        pending.clear()
    }

    private fun Byte.toUnsigned(): Int = toInt() and 0xFF
    private fun ByteArray.toHex(): String = joinToString("") { it.toUnsigned().toString(16).padStart(2, '0').uppercase() }
}

/*
 * Stateless helpers that decode each hex string in one pass with a fresh decoder, so bytes never
 * carry over between calls. They pick the frame that matches the requested address and lock, then
 * turn it into a list of lock states or a status bean.
 */
package com.syravio.temon_mainboard.boards.dds_lock

import com.syravio.temon_mainboard.model.ComDataBean

/** DDS 整板状态帧与单仓应答帧解析。 */
object DdsLockParser {
    fun validFrames(hex: String?) = DdsLockFrameDecoder().append(hex)

    /** 返回 1 到 lockCount 的仓门编号及对应状态位。 */
    fun parseAllLockStates(hex: String?, expectedAddress: Int, lockCount: Int): List<Pair<Int, Boolean>> {
        if (lockCount !in 1..99) return emptyList()
        val frame = validFrames(hex).firstOrNull {
            it.size == 8 && (it[0].toInt() and 0xFF) == 0x80 && (it[1].toInt() and 0xFF) == expectedAddress
        } ?: return emptyList()
        val mappedBits = buildList {
            // Data bytes 2..5 are read last-first and each one LSB-first, so lock 1 is bit 0 of
            // byte 5 and lock 9 is bit 0 of byte 4.
            for (byte in frame.drop(2).take(4).asReversed()) {
                val value = byte.toInt() and 0xFF
                repeat(8) { bit -> add(((1 shl bit) and value) != 0) }
            }
        }
        // At most 32 locks come back even when lockCount is larger, because only four data bytes
        // exist.
        return (1..minOf(lockCount, mappedBits.size)).map { lock -> lock to mappedBits[lock - 1] }
    }

    fun parseSingle(hex: String?, expectedAddress: Int? = null, expectedLock: Int? = null): ComDataBean.DataStatus? =
        validFrames(hex).firstOrNull {
            it.size == 5 && (it[0].toInt() and 0xFF) == 0x8A && (it[3].toInt() and 0xFF) in setOf(0x11, 0x22, 0x00) &&
                (expectedAddress == null || (it[1].toInt() and 0xFF) == expectedAddress) &&
                (expectedLock == null || (it[2].toInt() and 0xFF) == expectedLock)
        }?.let { frame ->
            val raw = frame[3].toInt() and 0xFF
            // channelNo is the requested lock, or null when no lock filter was given.
            ComDataBean.DataStatus().apply { protocolCode = raw; protocolStateCode = raw; channelNo = expectedLock }
        }
}

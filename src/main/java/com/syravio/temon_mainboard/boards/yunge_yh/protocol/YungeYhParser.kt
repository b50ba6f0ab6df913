/*
 * Turns board replies into typed results. The hex-based methods decode through YungeYhFrameCodec,
 * require function code 3 and a valid length byte at body index 2, and return null when any check
 * fails. The frame predicates classify frames that are already decoded.
 */
package com.syravio.temon_mainboard.boards.yunge_yh.protocol

import com.syravio.temon_mainboard.model.ComDataBean

object YungeYhParser {
    /**
     * The four bytes at indexes 3 to 6 become an 8-character uppercase hex string. For example, 01
     * 02 0A FF gives "01020AFF".
     */
    fun version(hex: String?): ComDataBean.Version? {
        val body = YungeYhFrameCodec.decode(hex)
            ?.takeIf { it.function == 3 && it.body.size >= 7 }
            ?.takeIf { it.body[2].u8() == 4 }
            ?.body
            ?: return null

        return ComDataBean.Version().also {
            it.Version = body.copyOfRange(3, 7).joinToString("") { byte -> "%02X".format(byte.u8()) }
        }
    }

    fun status(hex: String?): YungeYhStatus? {
        val body = YungeYhFrameCodec.decode(hex)
            ?.takeIf { it.function == 3 && it.body.getOrNull(2)?.u8() == 14 }
            ?.body
            ?: return null
        // The 14 data bytes start at index 3, so 3 + 14 = 17 bytes are needed.
        if (body.size < 17) return null

        // Cooling wins when both byte 8 and byte 10 are nonzero.
        val coolMode = when {
            body[8].u8() != 0 -> YungeYhStatus.CoolMode.COOLING
            body[10].u8() != 0 -> YungeYhStatus.CoolMode.DEFROSTING
            else -> YungeYhStatus.CoolMode.OFF
        }
        return YungeYhStatus(
            cabinetTemp = body.shortTemp(3),
            outletTemp = body.shortTemp(5),
            coolMode = coolMode,
        )
    }

    fun exception(frame: YungeYhFrame): Int? {
        // Only function 144 yields its exceptionCode. Every other function gives null.
        return frame.takeIf { it.function == 144 }?.exceptionCode
    }

    fun accepted(frame: YungeYhFrame): Boolean {
        return frame.function == 16 &&
            (frame.body.getOrNull(3)?.u8() == 0x20)
    }

    fun busy(frame: YungeYhFrame): Boolean {
        return frame.function == 131
    }

    fun orderStatus(hex: String?, expectedOrder: ByteArray): YungeYhOrderStatus? {
        val body = YungeYhFrameCodec.decode(hex)
            ?.takeIf { it.function == 3 && it.body.size >= 5 }
            ?.body
            ?: return null
        val segmentLength = body[2].u8()
        // The length byte must cover at least the 34 order bytes, and the body must hold 3 +
        // length bytes.
        if (segmentLength < 34 || body.size < segmentLength + 3) return null
        // 数据段的前 34 字节与期望订单比对
        val order = body.copyOfRange(3, 3 + segmentLength).copyOfRange(0, 34)
        return YungeYhOrderStatus(
            orderMatched = order.contentEquals(expectedOrder),
            light = body[body.size - 3].u8(),
            motor = body[body.size - 1].u8(),
        )
    }

    private fun ByteArray.shortTemp(index: Int): Int {
        // Reads a big-endian signed 16-bit value, then divides with truncation toward zero. For
        // example, FF 85 gives -123, which becomes -12.
        val raw = ((this[index].u8() shl 8) or this[index + 1].u8()).toShort().toInt()
        return raw / 10
    }
}

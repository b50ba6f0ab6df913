package com.syravio.temon_mainboard.boards.yunge_yh.protocol

/**
 * One CRC-checked YH frame: [body] is address, function and data without the two CRC bytes,
 * [hex] the whole frame as received.
 */
data class YungeYhFrame(val body: ByteArray, val hex: String) {
    val function: Int get() = body.getOrNull(1)?.u8() ?: -1

    /** The code after an exception function (function with bit 0x80 set), else null. */
    val exceptionCode: Int? get() = body.getOrNull(2)?.u8()?.takeIf { function >= 0x80 }
}

internal fun Byte.u8(): Int = toInt() and 0xFF

package com.syravio.temon_mainboard.runtime

internal object HexCodec {
    /**
     * Uppercase, two digits per byte, no separator: bytes 0x0A, 0xFF give "0AFF".
     */
    fun encode(data: ByteArray, offset: Int = 0, length: Int = data.size): String =
        data.copyOfRange(offset, offset + length).joinToString(separator = "") { byte ->
            "%02X".format(byte.toInt() and 0xFF)
        }
}

/** First index of [token] at a whole-byte (even) offset, at or after [from]; -1 when there is none. */
internal fun String.indexOfAtByte(token: String, from: Int = 0): Int {
    var index = indexOf(token, from)
    while (index >= 0 && index % 2 != 0) index = indexOf(token, index + 1)
    return index
}

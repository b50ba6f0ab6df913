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

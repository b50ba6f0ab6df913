package com.syravio.temon_mainboard.codec

/**
 * CRC-16/MODBUS (reflected polynomial 0xA001, initial value 0xFFFF) used by the board frames.
 * Written from its callers: calcCrc16 gives the two CRC bytes low byte first, getCrc turns them into
 * the four hex digits appended to a frame.
 */
object CRC16Util {

    @JvmStatic
    fun calcCrc16(data: ByteArray): IntArray {
        var crc = 0xFFFF
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
            }
        }
        return intArrayOf(crc and 0xFF, (crc ushr 8) and 0xFF)
    }

    @JvmStatic
    fun getCrc(crc: IntArray): String = crc.joinToString("") { String.format("%02X", it and 0xFF) }
}

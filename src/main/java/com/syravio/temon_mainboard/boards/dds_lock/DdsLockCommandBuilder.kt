/*
 * Builds five-byte command frames for the lock board as uppercase hex strings; each public builder
 * fixes the header and function bytes and hands an address and number to one shared encoder.
 */
package com.syravio.temon_mainboard.boards.dds_lock

/**
 * DDS 电子锁控板命令帧构造器。
 * 报文格式：`[head][addr][num][func][crc]`，CRC = 前四字节异或校验。
 */
object DdsLockCommandBuilder {
    fun open(address: Int, lockNo: Int): String = frame(0x8A, address, lockNo, 0x11)
    fun openAll(address: Int): String = frame(0x8A, address, 0xFF, 0x11)
    fun read(address: Int, lockNo: Int): String = frame(0x80, address, lockNo, 0x12)
    fun readAll(address: Int): String = frame(0x80, address, 0x00, 0x33)

    /**
     * require throws IllegalArgumentException for an address outside 1..9 or a number outside
     * 0..255. Example open(1, 1): 8A xor 01 xor 01 xor 11 = 9B, so the result is 8A0101119B.
     */
    private fun frame(head: Int, address: Int, number: Int, func: Int): String {
        require(address in 1..9)
        require(number in 0x00..0xFF)
        val data = intArrayOf(head, address, number, func)
        val crc = data.fold(0) { acc, b -> acc xor (b and 0xFF) }
        val bytes = data + crc
        return bytes.joinToString("") { "%02X".format(it and 0xFF) }
    }
}

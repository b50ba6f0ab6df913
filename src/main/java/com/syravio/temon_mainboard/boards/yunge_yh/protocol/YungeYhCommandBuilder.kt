package com.syravio.temon_mainboard.boards.yunge_yh.protocol

/**
 * Host frames for the YH board at address 1. Given by the callers: the sale is a write (16) to
 * register 0x0020 (YungeYhParser.accepted), the status read answers 14 bytes and the version read
 * 4, the order query answers at least the 34 order bytes with the light and motor registers last.
 * The other register numbers (version, status, order echo, door) are not in the code and are
 * chosen here.
 */
object YungeYhCommandBuilder {
    const val ADDRESS = 0x01
    const val REG_VERSION = 0x0000
    const val REG_STATUS = 0x0010
    /** Sale: channel, then the 17 order-key registers from 0x0021. */
    const val REG_SALE = 0x0020
    /** Order echo (17 registers), then light and motor, read back by the order query. */
    const val REG_ORDER = 0x0021
    const val REG_DOOR = 0x0040
    const val ORDER_KEY_BYTES = 34
    val CHANNELS = 1..80

    fun readVersion(): String? = read(REG_VERSION, 2)

    fun readStatus(): String? = read(REG_STATUS, 7)

    fun queryOrder(): String? = read(REG_ORDER, ORDER_KEY_BYTES / 2 + 2)

    fun openDoor(): String? = YungeYhFrameCodec.encode(bytes(ADDRESS, 6, REG_DOOR shr 8, REG_DOOR and 0xFF, 0, 1))

    fun sale(channel: Int, orderNo: String, serial: Int): String? {
        if (channel !in CHANNELS) return null
        val key = orderKey(orderNo, serial) ?: return null
        val count = 1 + key.size / 2
        return YungeYhFrameCodec.encode(
            bytes(ADDRESS, 16, REG_SALE shr 8, REG_SALE and 0xFF, 0, count, count * 2, 0, channel) + key
        )
    }

    /**
     * The 34 order bytes the board echoes: the 32-character order number and the two-digit frame
     * serial (11..99), in ASCII. Null for any other length or serial.
     */
    fun orderKey(orderNo: String, serial: Int): ByteArray? {
        if (orderNo.length != 32 || orderNo.any { it.code !in 0x21..0x7E } || serial !in 11..99) return null
        return (orderNo + serial).toByteArray(Charsets.US_ASCII)
    }

    private fun read(register: Int, count: Int): String? =
        YungeYhFrameCodec.encode(bytes(ADDRESS, 3, register shr 8, register and 0xFF, 0, count))

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
}

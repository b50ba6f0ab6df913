/*
 * Builds XJ112A request frames as uppercase hex strings: each method checks its arguments, puts
 * the board address in body byte 0 and the command code in byte 1, and hands the body to
 * Xj112aFrameCodec.encode. Methods that take a controller id fold it into the CRC, while queryId
 * and setAddress encode without one. An out-of-range argument or a null id gives null.
 */
package com.syravio.temon_mainboard.boards.xj112a.protocol

object Xj112aCommandBuilder {
    const val QUERY_ID = 0x01
    const val VEND = 0x05
    const val QUERY_STATUS = 0x03
    const val QUERY_TEMP = 0x07
    const val READ_DI = 0x09
    const val WRITE_DO = 0x08
    const val SET_ADDRESS = 0xff

    fun queryId(address: Int): String? = frame(byteArrayOf(address.toByte(), QUERY_ID.toByte())).takeIf { address in 1..255 }

    fun vend(address: Int, localChannel: Int, type: Int, infrared: Int, actionTime: Int, id: ByteArray?): String? {
        if (address !in 1..255 || localChannel !in 0..0xff || type !in 0..0xff || infrared !in 0..2 || actionTime !in 0..100 || id == null) return null
        val body = ByteArray(18)
        body[0] = address.toByte()
        body[1] = VEND.toByte()
        body[2] = localChannel.toByte()
        body[3] = type.toByte()
        body[4] = infrared.toByte()
        // actionTime goes into body byte 8 only when type is 8; for any other type that byte stays
        // zero.
        if (type == 8) body[8] = actionTime.toByte()
        return frame(body, id)
    }

    fun queryStatus(address: Int, id: ByteArray?): String? = command(address, QUERY_STATUS, id)

    fun queryTemp(address: Int, id: ByteArray?): String? = command(address, QUERY_TEMP, id)

    fun readDi(address: Int, id: ByteArray?): String? = command(address, READ_DI, id)

    fun writeDo(address: Int, output: Int, value: Int, id: ByteArray?): String? = command(address, WRITE_DO, id, output, value)

    /**
     * 0xFF takes the address slot and the new address goes in byte 1, so setAddress(7) gives a
     * body starting FF 07.
     */
    fun setAddress(address: Int): String? = frame(byteArrayOf(SET_ADDRESS.toByte(), address.toByte())).takeIf { address in 1..255 }

    private fun command(address: Int, code: Int, controllerId: ByteArray?, vararg data: Int): String? {
        if (address !in 1..255 || controllerId == null || data.any { it !in 0..0xff }) return null
        val body = ByteArray(18)
        body[0] = address.toByte()
        body[1] = code.toByte()
        // Extra values start at offset 2, so writeDo(3, 2, 1, id) gives a body of 03 08 02 01
        // followed by zeros.
        data.forEachIndexed { i, v -> body[i + 2] = v.toByte() }
        return frame(body, controllerId)
    }

    private fun frame(body: ByteArray, controllerId: ByteArray? = null): String? = Xj112aFrameCodec.encode(body, controllerId)
}

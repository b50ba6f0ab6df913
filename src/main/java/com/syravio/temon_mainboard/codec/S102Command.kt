package com.syravio.temon_mainboard.codec

/**
 * S102 command frames, written from their caller S102CommandBuilder and the replies S102Parser
 * reads: board address (decimal text, one byte), command byte, data bytes padded with 00 to 16,
 * then the CRC16 of those 18 bytes (low byte first, as CRC16Util.getCrc writes it).
 */
object S102Command {
    private const val DATA_BYTES = 16

    @JvmStatic
    fun getSerialDataHEX(pcbAdd: String, command: String, data: String = ""): String {
        val body = String.format("%02X", pcbAdd.trim().toInt() and 0xFF) + command.uppercase() +
            data.uppercase().take(DATA_BYTES * 2).padEnd(DATA_BYTES * 2, '0')
        return body + CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(body)))
    }
}

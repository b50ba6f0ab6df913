package com.syravio.temon_mainboard.codec

/**
 * S427 ASCII command frames, written from their callers: the board answers in ASCII
 * "#*key=value,...\r\n" lines (see S427Parser), so a command is sent the same way:
 * "#*PCB_ADD=<addr>,<name>=<value>\r\n", returned as hex.
 */
object S427Command {

    @JvmStatic
    fun getSerialDataHEX(pcbAdd: String, name: String, value: String): String {
        val text = "#*PCB_ADD=$pcbAdd,$name=$value\r\n"
        return text.toByteArray(Charsets.US_ASCII).joinToString("") { String.format("%02X", it.toInt() and 0xFF) }
    }
}

/*
 * Builds hex command frames and parses five-byte response frames for the spring board, keeping no
 * state between calls. The ship, query, reset, readTemperature and setLight methods all delegate
 * to command. Command returns null when the board group is outside 0..9 or a byte is outside
 * 0..255, so callers must handle a missing frame. Response text is stripped of whitespace and
 * checked for exactly ten hex digits, then converted to the integer array form. The array form
 * accepts a frame only if its trailing checksum matches. isRequest recognises a request frame by
 * its complement pairs alone.
 */
package com.syravio.temon_mainboard.boards.zj_tcn_sd.protocol

object ZjTcnSdSpringCodec {
    const val COMMAND_RESET = 0x65
    const val COMMAND_READ_TEMPERATURE = 0xDC
    const val COMMAND_LIGHT = 0xDD

    const val DROP_OK_WITH_NOTICE = 0xCC
    const val DROP_DISABLED = 0x55
    const val DROP_OK = 0xAA

    const val STATUS_OK = 0x5D
    const val STATUS_SLOT_MISSING = 0x5C

    private const val REQUEST_SIZE = 6
    private const val FRAME_SIZE = 5

    /**
     * A slot outside 1..99 gives null, otherwise the slot itself is the info byte, so group 1,
     * slot 5 with drop check builds "01FE05FAAA55".
     */
    fun ship(boardGroup: Int, slotNo: Int, dropCheck: Boolean): String? {
        val slot = localSlot(slotNo) ?: return null
        return this.command(boardGroup, slot, if (dropCheck) DROP_OK else DROP_DISABLED)
    }

    /**
     * The info byte is 0x78 plus the slot, so slots 1..99 map to 0x79..0xDB, which stays below
     * COMMAND_READ_TEMPERATURE.
     */
    fun query(boardGroup: Int, slotNo: Int): String? {
        val slot = localSlot(slotNo) ?: return null
        return command(boardGroup, 0x78 + slot, DROP_DISABLED)
    }

    fun reset(boardGroup: Int = 0): String? =
        command(boardGroup, COMMAND_RESET, DROP_DISABLED)

    fun readTemperature(boardGroup: Int = 0): String? =
        command(boardGroup, COMMAND_READ_TEMPERATURE, DROP_DISABLED)

    fun setLight(boardGroup: Int = 0, enabled: Boolean): String? =
        command(boardGroup, COMMAND_LIGHT, if (enabled) DROP_OK else DROP_DISABLED)

    /**
     * Output is always twelve uppercase hex digits, so reset on group 0 gives "00FF659A55AA".
     */
    fun command(boardGroup: Int, info: Int, data: Int): String? {
        if (boardGroup !in 0..9 || info !in 0..255 || data !in 0..255) {
            return null
        }
        // Each byte is followed by its bitwise complement.
        return listOf(
            boardGroup,
            boardGroup xor 0xFF,
            info,
            info xor 0xFF,
            data,
            data xor 0xFF,
        ).joinToString(separator = "") { "%02X".format(it) }
    }

    /**
     * For example, "01 5D 05 AA 0D" passes, because 0x01+0x5D+0x05+0xAA is 0x10D, whose low byte
     * is 0x0D.
     */
    fun decodeResponse(hex: String?): ZjTcnSdSpringResponse? {
        val clean = hex.orEmpty().filterNot { it.isWhitespace() }
        if (clean.length != FRAME_SIZE * 2 || !clean.matches(Regex("[0-9A-Fa-f]+"))) {
            return null
        }
        val data = IntArray(FRAME_SIZE) { index ->
            clean.substring(index * 2, index * 2 + 2).toInt(16)
        }
        return decodeResponse(data)
    }

    /**
     * Byte values are not range-checked here, and the fields map in frame order: group, status,
     * info, drop check.
     */
    fun decodeResponse(bytes: IntArray): ZjTcnSdSpringResponse? {
        if (bytes.size != FRAME_SIZE) {
            return null
        }
        // Last byte is the low byte of the sum of the first four.
        val checksum = bytes.sliceArray(0..3).sum() and 0xFF
        if (bytes[4] != checksum) {
            return null
        }
        return ZjTcnSdSpringResponse(
            boardGroup = bytes[0],
            status = bytes[1],
            info = bytes[2],
            dropCheck = bytes[3],
        )
    }

    /**
     * A failed status with info 0 reports 0xFF, so only STATUS_OK yields 0.
     */
    fun errorCode(response: ZjTcnSdSpringResponse): Int {
        if (response.status == STATUS_OK) {
            return 0
        }
        return if (response.info == 0) 0xFF else response.info
    }

    /**
     * Only the complement pairs are checked, so a frame with board group 0x0A passes here even
     * though command would refuse to build it.
     */
    fun isRequest(hex: String?): Boolean {
        val clean = hex.orEmpty().filterNot { it.isWhitespace() }
        if (clean.length != REQUEST_SIZE * 2 || !clean.matches(Regex("[0-9A-Fa-f]+"))) {
            return false
        }
        val data = IntArray(REQUEST_SIZE) { index ->
            clean.substring(index * 2, index * 2 + 2).toInt(16)
        }
        return data[1] == (data[0] xor 0xFF) &&
            data[3] == (data[2] xor 0xFF) &&
            data[5] == (data[4] xor 0xFF)
    }

    private fun localSlot(slotNo: Int): Int? =
        slotNo.takeIf { it in 1..99 }
}

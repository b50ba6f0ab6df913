package com.syravio.temon_mainboard.boards.dw105.protocol

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import java.util.Calendar

/**
 * ASCII-hex frame factory for the DW-105 protocol.
 *
 * Each function here returns the full `AA 44 56 … CH CL AA` frame as an
 * uppercase hex string ready to `HexToByteArr` and write. CRC-16 is computed
 * over the frame minus the trailing `[CH CL AA]` tail.
 *
 * Frame layout:
 * - Header: `AA` `44` `56`.
 * - Body:   scenario byte + subsidiary + scenario-specific fields +
 *           zero padding (17 bytes including the header).
 * - CRC:    CRC-16 as uppercase hex.
 * - Tail:   `AA`.
 *
 * Slot ([openChannel]'s `channel`) addressing: callers pass 1-based global
 * slot numbers. This builder splits them into a 1-based
 * `(subsidiary, channel)` pair and sends the channel 0-based.
 */
object Dw105CommandBuilder {

    private const val HEADER = "AA4456"
    private const val END = "AA"

    /** Zero padding used in frame bodies. */
    private const val PADDING_5_BYTES = "0000000000"
    private const val PADDING_12_BYTES = "000000000000000000000000"

    /**
     * Extra wait added on top of the board's own timeout in [vendTimeoutMs].
     */
    private const val ADH825_COMPLETION_BUFFER_MS = 2000L

    /**
     * Convert a 1-based global slot number into the device's 1-based
     * `(subsidiary, channel)` pair, subsidiary in 1-3. Used by [openChannel].
     */
    private fun parseChannel(channel: String, boardMaxAisleCount: Int): Dw105Channel? {
        // Surrounding whitespace is tolerated, but any non-numeric text yields null and no frame.
        val n = channel.trim().toIntOrNull() ?: return null
        if (n <= 0) return null
        val capacity = validDw105BoardCapacity(boardMaxAisleCount)
        // Example with capacity 100: slot 150 gives subsidiary 2, channel 50; slot 301 gives
        // subsidiary 4, which is rejected.
        val sub = (n - 1) / capacity + 1
        if (sub !in 1..3) return null
        val ch = (n - 1) % capacity + 1
        return Dw105Channel(sub, ch)
    }

    /**
     * Out-of-range capacities fall back to 100. The 255 cap keeps localChannel - 1 within one wire
     * byte.
     */
    private fun validDw105BoardCapacity(boardMaxAisleCount: Int): Int =
        boardMaxAisleCount.takeIf { it > 0 && it <= 255 } ?: 100

    /**
     * Masks to the low 8 bits, so oversized values wrap silently (256 gives "00", -1 gives "FF").
     */
    private fun hexByte(value: Int): String =
        (value and 0xFF).toString(16).padStart(2, '0').uppercase()

    /**
     * Clamps instead of wrapping, so a too-large timeout is sent as FFFF, not truncated.
     */
    private fun hexWord(value: Int): String =
        value.coerceIn(0, 0xFFFF).toString(16).padStart(4, '0').uppercase()

    private fun resolveSubsidiary(subsidiary: Int): Int? =
        subsidiary.takeIf { it in 1..3 }

    /**
     * Append `CRC(HI)(LO) AA` to a body string already containing the frame
     * minus the tail. The body is CRC'd as raw bytes.
     */
    private fun appendCrc(body: String): String {
        // The body must be an even-length hex string, because it is converted to bytes before the
        // CRC is computed.
        val crc = CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(body)))
        return "$body${crc.uppercase()}$END"
    }

    /**
     * Build a "set machine to default state" frame (scenario 02).
     * @param subsidiary 1-based subsidiary id (1-3); other values return null.
     */
    fun restore(subsidiary: Int = 1): String? {
        val sub = resolveSubsidiary(subsidiary) ?: return null
        // Header 3 + scenario 1 + subsidiary 1 + padding 12 = 17 bytes. Every builder keeps this
        // total before the CRC.
        return appendCrc("$HEADER" + "02${hexByte(sub)}" + PADDING_12_BYTES)
    }

    /**
     * Build a "set target temperature" frame (scenario 10).
     */
    fun targetTemp(subsidiary: Int = 1, value: Int): String? {
        val sub = resolveSubsidiary(subsidiary) ?: return null
        return appendCrc(
            "$HEADER" + "10${hexByte(sub)}${hexByte(value)}" +
            "0000000000000000000000",
        )
    }

    /**
     * Build a "read temperature" query (scenario 0C).
     */
    fun readTemp(subsidiary: Int = 1): String? {
        val sub = resolveSubsidiary(subsidiary) ?: return null
        return appendCrc("$HEADER" + "0C${hexByte(sub)}" + PADDING_12_BYTES)
    }

    /**
     * Build a "set defrost cycle" frame (scenario 0E).
     * @param periodHours cycle interval in hours.
     * @param durationMinutes defrost run minutes.
     * @return frame hex with CRC, or null if subsidiary out of range.
     */
    fun defrostCycle(subsidiary: Int = 1, periodHours: Int = 2, durationMinutes: Int = 5): String? {
        val sub = resolveSubsidiary(subsidiary) ?: return null
        return appendCrc(
            "$HEADER" + "0E${hexByte(sub)}${hexByte(periodHours)}${hexByte(durationMinutes)}" +
            "00000000000000000000",
        )
    }

    /**
     * Build a lighting on/off frame (scenario 20).
     */
    fun light(subsidiary: Int = 1, enabled: Boolean): String? {
        val sub = resolveSubsidiary(subsidiary) ?: return null
        return appendCrc(
            "$HEADER" + "20${hexByte(sub)}${if (enabled) "01" else "00"}" +
            "0000000000000000000000",
        )
    }

    /**
     * Build a "set dead-zone temperature" frame (scenario 11).
     */
    fun deadZoneTemp(subsidiary: Int = 1, value: Int = 5): String? {
        val sub = resolveSubsidiary(subsidiary) ?: return null
        return appendCrc(
            "$HEADER" + "11${hexByte(sub)}${hexByte(value)}" +
            "0000000000000000000000",
        )
    }

    /**
     * Build a "sync system time" frame (scenario 0A).
     * Day-of-week is 1..7 (Sunday sent as 7); hour/minute/second are sent as plain hex.
     */
    fun syncClock(subsidiary: Int = 1, calendar: Calendar = Calendar.getInstance()): String? {
        val sub = resolveSubsidiary(subsidiary) ?: return null
        // Calendar numbers Sunday as 1 and Monday as 2. Subtracting 1 gives Monday 1, and Sunday's
        // 0 becomes 7.
        val week = (calendar.get(Calendar.DAY_OF_WEEK) - 1).takeIf { it >= 1 } ?: 7
        return appendCrc(
            "$HEADER" + "0A${hexByte(sub)}" +
            "${hexByte(week)}${hexByte(calendar.get(Calendar.HOUR_OF_DAY))}" +
            "${hexByte(calendar.get(Calendar.MINUTE))}${hexByte(calendar.get(Calendar.SECOND))}" +
            "0000000000000000",
        )
    }

    /**
     * Build a "temperature-zone switch" frame (scenario 18).
     * @param mode 1 sends `01 00`, 2 sends `01 01`, anything else `00 00`.
     */
    fun tempSwitch(subsidiary: Int = 1, mode: Int): String? {
        val sub = resolveSubsidiary(subsidiary) ?: return null
        val payload = when (mode) {
            // Mode 0 produces the same payload as the fallback branch.
            0 -> "0000"
            1 -> "0100"
            2 -> "0101"
            else -> "0000"
        }
        return appendCrc("$HEADER" + "18${hexByte(sub)}$payload" + "00000000000000000000")
    }

    /**
     * Dispense a single product from the addressed channel.
     *
     * Frame: `AA 44 56 05 [SB] [CH-1] [MODE] [EYE] 00 00 [TOL HI] [TOL LO]
     *            00 00 00 00 00 [CRC] AA`
     *
     * @param channel 1-based global slot number.
     * @param runMode 0-11, clamped; see [resolveVendMode].
     */
    fun openChannel(channel: String, runMode: Int = 0, boardMaxAisleCount: Int = 100): String? {
        // Null means the slot was unparsable, non-positive, or beyond three subsidiaries.
        val ch = parseChannel(channel, boardMaxAisleCount) ?: return null
        val mode = resolveVendMode(runMode, ch.localChannel)
        return appendCrc(
            "$HEADER" + "05" +
            "${hexByte(ch.subsidiary)}" +
            // Channel is sent 0-based
            "${hexByte(ch.localChannel - 1)}" +
            // Payload layout:
            //   [run_mode] [eye_mode] [00] [00] [TOL_HI] [TOL_LO] [00 00 00 00 00]
            "${hexByte(mode.runModeByte)}${hexByte(mode.eyeByte)}" +
            "00" +
            "00" +
            hexWord(mode.timeoutMs) +
            "0000000000",
        )
    }

    /**
     * Wait budget (ms) callers should use when listening for the 0x05 done
     * packet: the timeout [openChannel] sends plus [ADH825_COMPLETION_BUFFER_MS].
     */
    fun vendTimeoutMs(channel: String, runMode: Int = 0, boardMaxAisleCount: Int = 100): Long? {
        val ch = parseChannel(channel, boardMaxAisleCount) ?: return null
        // This uses the same parse and mode rules as openChannel, so the budget matches the sent
        // timeout. Example: 7000 + 2000 = 9000 ms, or 200 + 2000 = 2200 ms.
        return resolveVendMode(runMode, ch.localChannel).timeoutMs + ADH825_COMPLETION_BUFFER_MS
    }

    /**
     * Decode run mode (clamped to 0-11) and local channel into the wire bytes.
     * Odd run modes enable the eye byte; a run-mode byte of 0 gets a 200 ms
     * timeout, any other 7000 ms.
     */
    private fun resolveVendMode(runMode: Int, localChannel: Int): Dw105VendMode {
        // Runmode 15 becomes 11 and -1 becomes 0.
        val m = runMode.coerceIn(0, 11)
        val runModeByte = when (m) {
            // Channel limits differ per mode pair. Beyond a limit the run-mode byte drops to 0.
            0, 1 -> if (localChannel <= 60) 3 else 0
            2, 3 -> if (localChannel <= 60) 2 else 0
            4, 5 -> if (localChannel <= 40) 3 else 0
            6, 7 -> if (localChannel <= 40) 2 else 0
            8, 9 -> 0
            else -> 3
        }
        // The eye byte depends only on the clamped mode, not the channel.
        val eyeByte = if (m % 2 == 1) 1 else 0
        // The timeout follows the resulting byte, not the mode. Mode 0 on local channel 61 gives
        // byte 0, so 200 ms.
        val timeoutMs = if (runModeByte == 0) 200 else 7000
        return Dw105VendMode(runModeByte, eyeByte, timeoutMs)
    }

}

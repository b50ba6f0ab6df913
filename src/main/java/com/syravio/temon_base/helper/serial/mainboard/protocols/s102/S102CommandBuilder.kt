/*
 * Builds hex command strings for the S102 mainboard by passing a board address, a two-character
 * function code and, for some commands, a hex payload to S102Command.getSerialDataHEX. Channel
 * commands first map a business channel number to a board and a motor index, while the other
 * commands address board "1". Channel commands return null when the channel text is not an integer
 * in 1..300, so callers must handle a missing command.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.s102

import com.syravio.temon_mainboard.codec.S102Command
import java.util.Locale

object S102CommandBuilder {
    private const val MAX_GROUPS = 3
    private const val CHANNELS_PER_GROUP = 100

    data class ChannelTarget(
        val pcbAdd: Int,
        val motorIndex: Int
    )

    fun readVersion(): String {
        return S102Command.getSerialDataHEX("1", "01")
    }

    fun readTemp(): String {
        return S102Command.getSerialDataHEX("1", "07")
    }

    // Maps a 1-based business channel onto its board (1-based) and motor index within that board.
    private fun resolveBusinessChannel(chNum: String): ChannelTarget? {
        val channel = chNum.trim().toIntOrNull() ?: return null
        if (channel !in 1..(MAX_GROUPS * CHANNELS_PER_GROUP)) return null

        // Worked example: channel 150 gives index 149, so board 2 and motor index 49, while
        // channel 300 gives board 3 and motor index 99.
        val index = channel - 1
        return ChannelTarget(
            pcbAdd = index / CHANNELS_PER_GROUP + 1,
            motorIndex = index % CHANNELS_PER_GROUP
        )
    }

    fun readSpring(channel: String): String? {
        val target = resolveBusinessChannel(channel) ?: return null
        // Only the board address is sent, so every channel on the same board yields the same
        // request.
        return S102Command.getSerialDataHEX(target.pcbAdd.toString(), "03")
    }

    fun openChannel(chNum: String, motorType: Int, lightType: Int): String? {
        val target = resolveBusinessChannel(chNum) ?: return null
        val motorByte = byteHex(motorType)
        val lightByte = byteHex(lightType)
        return S102Command.getSerialDataHEX(
            target.pcbAdd.toString(),
            "05",
            byteHex(target.motorIndex) + motorByte + lightByte
        )
    }

    fun openSwitch(switchIndex: Int, type: Int): String {
        // Each value is prefixed with a literal "0", so a value from 0 to 9 gives one two-digit
        // byte.
        return S102Command.getSerialDataHEX("1", "08", "0$switchIndex" + "0$type")
    }

    fun openLock(type: Int): String {
        return S102Command.getSerialDataHEX("1", "08", "050$type")
    }

    fun lightOpen(): String {
        return S102Command.getSerialDataHEX("1", "1A")
    }

    fun lightRead(): String {
        return S102Command.getSerialDataHEX("1", "1B")
    }

    fun lightClose(): String {
        return S102Command.getSerialDataHEX("1", "1C")
    }

    private fun byteHex(value: Int): String {
        // Out-of-range values are clamped before formatting: 300 becomes "FF", -1 becomes "00",
        // and 10 becomes "0A".
        return value.coerceIn(0, 255).toString(16).padStart(2, '0').uppercase(Locale.ROOT)
    }
}

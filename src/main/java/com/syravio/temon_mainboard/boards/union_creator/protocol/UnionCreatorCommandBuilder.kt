/*
 * Builds outgoing command frames as upper-case hex strings. `frame` writes the header, command,
 * declared length, payload and a trailing additive checksum, and the vend, rollback, cycle and
 * version helpers only pick the command and pack their payload before delegating to it. `checksum`
 * is also used by the parser to validate incoming frames.
 */
package com.syravio.temon_mainboard.boards.union_creator.protocol

import com.syravio.temon_mainboard.boards.union_creator.UnionCreatorEnvironmentConfig

object UnionCreatorCommandBuilder {
    const val COMMAND_VEND = 0x08
    const val COMMAND_ROLLBACK = 0x09
    const val COMMAND_CYCLE = 0x0B
    const val COMMAND_VERSION = 0x56

    // Frame layout: 80 04 09 <command> <declared length> <data...> <checksum>, rendered as upper-case hex.
    fun frame(
        command: Int,
        data: ByteArray = byteArrayOf(),
        declaredLength: Int = data.size + 1
    ): String {
        require(command in 0..0xFF)
        require(declaredLength in 0..0xFF)
        // The buffer holds 6 bytes plus the payload (three header bytes, command, length,
        // checksum), so `declaredLength` never changes the frame size; for example, `version()`
        // gives 80 04 09 56 01 plus checksum E4, which is "8004095601E4".
        val output = ByteArray(6 + data.size)
        output[0] = 0x80.toByte()
        output[1] = 0x04
        output[2] = 0x09
        output[3] = command.toByte()
        output[4] = declaredLength.toByte()
        data.copyInto(output, 5)
        // The sum covers every byte before the checksum slot, header included.
        output[output.lastIndex] = checksum(output, output.lastIndex)
        return output.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
    }

    fun vend(channel: Int): String = frame(COMMAND_VEND, byteArrayOf(channel.toByteChecked()))

    fun rollback(channel: Int): String = frame(COMMAND_ROLLBACK, byteArrayOf(channel.toByteChecked()))

    fun cycle(
        config: UnionCreatorEnvironmentConfig,
        minuteOfDay: Int,
        oppositeGate: UnionCreatorStatus.GateState? = null
    ): String {
        val values = config.valuesAt(minuteOfDay)
        // Bit 0 carries the compressor switch and bit 2 the outside light.
        val compressor =
            (if (config.compressorSwitch) 0x01 else 0x00) or (if (config.outLightSwitch) 0x04 else 0x00)
        // CLOSED sends 1 and OPEN sends 2, while MOVING or null sends 0.
        val heat = when (oppositeGate) {
            UnionCreatorStatus.GateState.CLOSED -> 0x01
            UnionCreatorStatus.GateState.OPEN -> 0x02
            else -> 0x00
        }
        // Unlike the other fields, the temperatures are not range-checked and `toByte` keeps only
        // their low 8 bits, so -5 goes out as FB; the six data bytes make a 12-byte frame even
        // though the declared length is 6.
        return frame(
            COMMAND_CYCLE,
            byteArrayOf(
                compressor.toByte(),
                values.lightLevel.toByteChecked(),
                values.temperatureMax.toByte(),
                values.temperatureMin.toByte(),
                values.doorHeat.toByteChecked(),
                heat.toByte()
            ),
            declaredLength = 6
        )
    }

    fun version(): String = frame(COMMAND_VERSION)

    // 8-bit additive checksum over the bytes before endExclusive.
    fun checksum(frame: ByteArray, endExclusive: Int = frame.size): Byte {
        var sum = 0
        val end = minOf(endExclusive, frame.size)
        // Masking at each step keeps the sum in 0..255; for example, 0xE3 + 0x56 becomes 0x39.
        for (index in 0 until end) sum = (sum + (frame[index].toInt() and 0xFF)) and 0xFF
        return sum.toByte()
    }

    /**
     * A value outside 0..255 throws IllegalArgumentException instead of silently wrapping.
     */
    private fun Int.toByteChecked(): Byte {
        require(this in 0..0xFF)
        return toByte()
    }
}

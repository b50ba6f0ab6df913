/*
 * Builds the hex command strings for a HuiE board. Each builder returns null when an argument is
 * out of range, and otherwise passes a command and payload bytes to HuiEFrameCodec.encode for
 * framing. openChannel parses a channel string and picks lockFrame or motorFrame, both of which
 * embed the same 14-digit order code through orderBytes.
 */
package com.syravio.temon_mainboard.boards.huie.protocol

object HuiECommandBuilder {
    const val COMMAND_LOCK = 0x50
    const val COMMAND_MOTOR = 0x60
    const val COMMAND_MOTOR_WITH_DROP_DETECTION = 0x70
    const val COMMAND_CHECK_FREE = 0x80
    const val COMMAND_VERSION = 0x8F

    const val MIN_SHIP_TIME_SECONDS = 0
    const val MAX_SHIP_TIME_SECONDS = 20
    const val DEFAULT_SHIP_TIME_SECONDS = 8

    /**
     * encode cannot fail here: with no data it builds the fixed 8-byte frame 0D2408008F870D0A,
     * whose checksum is 08 xor 00 xor 8F.
     */
    fun versionQuery(): String = requireNotNull(HuiEFrameCodec.encode(COMMAND_VERSION))

    fun checkFreeQuery(address: Int = 0): String? {
        if (address !in 0..255) return null
        return HuiEFrameCodec.encode(COMMAND_CHECK_FREE, intArrayOf(address))
    }

    fun lockFrame(position: Int, orderCode: String): String? {
        if (position !in 1..255) return null
        val orderBytes = orderBytes(orderCode) ?: return null
        // The payload is 0x00, the position, then 14 character codes, so 16 data bytes make a
        // 24-byte frame.
        return HuiEFrameCodec.encode(
            COMMAND_LOCK,
            IntArray(2 + orderBytes.size).also { data ->
                data[0] = 0x00
                data[1] = position
                orderBytes.copyInto(data, 2)
            }
        )
    }

    fun motorFrame(position: Int, command: Int, shipTime: Int, orderCode: String): String? {
        if (position !in 1..255) return null
        if (command !in setOf(COMMAND_MOTOR, COMMAND_MOTOR_WITH_DROP_DETECTION)) return null
        if (shipTime !in MIN_SHIP_TIME_SECONDS..MAX_SHIP_TIME_SECONDS) return null
        val orderBytes = orderBytes(orderCode) ?: return null
        // Motor payload is a fixed 32 bytes; the bytes after the order code stay zero.
        return HuiEFrameCodec.encode(
            command,
            IntArray(32).also { data ->
                data[0] = 0x00
                data[1] = position
                // The ship time is written twice, into payload bytes 2 and 3.
                data[2] = shipTime
                data[3] = shipTime
                orderBytes.copyInto(data, 4)
            }
        )
    }

    fun openChannel(channel: String, chType: Int, lightType: Int, shipTime: Int, orderCode: String): String? {
        val position = channel.trim().toIntOrNull() ?: return null
        if (position !in 1..255) return null
        if (chType !in 0..2 || lightType !in 0..1) return null
        // chType 2 selects the lock frame, which ignores lightType and shipTime; 0 and 1 both
        // drive the motor, with drop detection when lightType is 1.
        return if (chType == 2) {
            lockFrame(position, orderCode)
        } else {
            motorFrame(
                position = position,
                command = if (lightType == 1) COMMAND_MOTOR_WITH_DROP_DETECTION else COMMAND_MOTOR,
                shipTime = shipTime,
                orderCode = orderCode
            )
        }
    }

    private fun orderBytes(orderCode: String): IntArray? {
        val normalized = orderCode.trim()
        if (normalized.length != 14 || normalized.any { !it.isDigit() }) return null
        // Each digit becomes its character code, so '0' to '9' map to 0x30 to 0x39; isDigit also
        // accepts non-ASCII digits, whose codes exceed 0xFF and make encode return null.
        return IntArray(normalized.length) { index -> normalized[index].code }
    }
}

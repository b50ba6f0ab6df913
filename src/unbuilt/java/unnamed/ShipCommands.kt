/*
 * Builds hex command frames for motor vending, lock control and version queries by passing a
 * command code and an int payload to FrameCodec3.encodeFrame. buildCommand parses a channel string
 * and type flags, then dispatches to lockCommand or motorCommand. Each builder returns null on any
 * out-of-range argument or on an order code that is not 14 digits.
 */
package unnamed

/** 电机与锁控命令集合。 */
object ShipCommands {
    const val COMMAND_LOCK: Int = 0x50
    const val COMMAND_MOTOR: Int = 0x60
    const val COMMAND_MOTOR_WITH_DROP_DETECTION: Int = 0x70
    const val COMMAND_VERSION: Int = 0x8F
    const val MIN_SHIP_TIME_SECONDS: Int = 0
    /**
     * Ship time is accepted from 0 to 20 seconds inclusive.
     */
    const val MAX_SHIP_TIME_SECONDS: Int = 20

    const val DEFAULT_SHIP_TIME_SECONDS: Int = 8

    /** 指定电机出货。 */
    fun motorCommand(position: Int, command: Int, shipTime: Int, orderCode: String): String? {
        if (position !in 1..255) return null
        if (command !in setOf(COMMAND_MOTOR, COMMAND_MOTOR_WITH_DROP_DETECTION)) return null
        if (shipTime !in MIN_SHIP_TIME_SECONDS..MAX_SHIP_TIME_SECONDS) return null

        val data = orderCode.toFrameData() ?: return null
        // Payload layout: slot 0 is 0, slot 1 the position, slots 2 and 3 both the ship time,
        // slots 4 to 17 the order code characters, and slots 18 to 31 stay 0.
        val opt = IntArray(32)
        opt[0] = 0
        opt[1] = position
        opt[2] = shipTime
        opt[3] = shipTime
        data.copyInto(opt, 4)
        return FrameCodec3.encodeFrame(command, opt)
    }

    /** 指定电机锁控。 */
    fun lockCommand(position: Int, orderCode: String): String? {
        if (position !in 1..255) return null

        val data = orderCode.toFrameData() ?: return null
        // Slot 0 is 0, slot 1 the position, and slots 2 to 15 the 14 order code characters, which
        // fills all 16 slots; no ship time is sent.
        val opt = IntArray(16)
        opt[0] = 0
        opt[1] = position
        data.copyInto(opt, 2)
        return FrameCodec3.encodeFrame(COMMAND_LOCK, opt)
    }

    fun buildCommand(
        channel: String,
        chType: Int,
        lightType: Int,
        shipTime: Int,
        orderCode: String,
    ): String? {
        // Whitespace around the channel is ignored: " 12 " gives position 12, while "0" or "256"
        // gives null.
        val position = channel.trim().toIntOrNull()?.takeIf { it in 1..255 } ?: return null
        if (chType !in 0..2) return null
        if (lightType !in 0..1) return null

        // chType 2 selects the lock and ignores lightType and shipTime. Types 0 and 1 both drive
        // the motor, with lightType 1 choosing the drop-detection command; e.g. chType 0 with
        // lightType 1 sends 0x70.
        return when (chType) {
            2 -> lockCommand(position, orderCode)
            else -> {
                val command = when (lightType) {
                    0 -> COMMAND_MOTOR
                    else -> COMMAND_MOTOR_WITH_DROP_DETECTION
                }
                motorCommand(position, command, shipTime, orderCode)
            }
        }
    }

    /**
     * requireNotNull throws IllegalArgumentException if the codec returns null.
     */
    fun getVersion(): String = requireNotNull(FrameCodec3.encodeFrame(COMMAND_VERSION))

    /** 订单号须为 14 位数字，按字符码返回。 */
    private fun String.toFrameData(): IntArray? {
        val value = trim()
        if (value.length != 14 || value.any { !it.isDigit() }) return null
        // Digits are sent as character codes, so '0' becomes 48 and '9' becomes 57.
        return IntArray(value.length) { value[it].code }
    }
}

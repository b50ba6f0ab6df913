/*
 * Builds hex command frames for a board. Each frame is a two-digit address, a two-character
 * command code, sixteen data bytes in hex and a CRC suffix. Every builder funnels into
 * buildCommand, which pads or truncates the data and clamps the address. Parse helpers turn
 * address strings and channel numbers into addresses 1..8, falling back to address 1. Builders
 * with range checks return null instead of building a frame.
 */
package unnamed

object CommandEncoder {
    const val H01 = "01"
    const val H03 = "03"
    const val H05 = "05"
    const val H07 = "07"
    const val H08 = "08"
    const val H0B = "0B"
    const val H0C = "0C"
    const val H0D = "0D"
    const val H2B = "2B"

    /**
     * Every frame carries exactly this many data bytes; buildCommand truncates longer arrays and
     * zero-pads shorter ones.
     */
    private const val DATA_LENGTH = 0x10
    private const val DEFAULT_ADDRESS = 1
    private const val MAX_CURRENT_BUSINESS_INDEX = 0x59

    fun buildConfigRequest(defaultAddress: Int = DEFAULT_ADDRESS): String = buildCommand(defaultAddress, H0C)

    fun buildInitCommand(defaultAddress: Int = DEFAULT_ADDRESS): String = buildCommand(defaultAddress, H01)

    fun buildStatusQuery(defaultAddress: Int = DEFAULT_ADDRESS): String = buildCommand(defaultAddress, H07)

    fun buildChannelQuery(channel: String): String? {
        val parts = parseChannelTarget(channel) ?: return null
        return buildCommand(parts.address, H03)
    }

    fun buildMotorCommand(
        address: Int,
        motorIndex: Int,
        motorType: Int,
        lightType: Int,
        lockTime: Int,
    ): String {
        val data = newDataArray().apply {
            this[0] = motorIndex
            this[1] = motorType
            // Out-of-range light types are clamped here, while buildLightCommand rejects them
            // before calling this.
            this[2] = lightType.coerceIn(0, 2)
            this[3] = 0
            this[6] = lockTime
        }
        return buildCommand(address, H05, data)
    }

    fun buildSwitchCommand(
        switchIndex: Int,
        type: Int,
        defaultAddress: Int = DEFAULT_ADDRESS,
    ): String? {
        if (switchIndex !in 0..6 || type !in 0..1) {
            return null
        }
        val data = newDataArray().apply {
            this[0] = switchIndex
            this[1] = type
        }
        return buildCommand(defaultAddress, H08, data)
    }

    fun buildLightCommand(channel: String, chType: Int, lightType: Int): String? {
        if (lightType !in 0..2) {
            return null
        }
        val parts = parseChannelTarget(channel) ?: return null
        // Channel type 2 maps to motor type 8 with lock time 1; every other value maps to motor
        // type 3 with lock time 0.
        val motorType = when (chType) {
            2 -> 8
            else -> 3
        }
        val lockTime = if (chType == 2) 1 else 0
        return buildMotorCommand(parts.address, parts.motorIndex, motorType, lightType, lockTime)
    }

    fun buildLayerCommand(defaultAddress: Int = DEFAULT_ADDRESS, layer: Int = 0): String? {
        if (layer !in 0..9) {
            return null
        }
        val data = newDataArray().apply {
            this[0] = layer
        }
        return buildCommand(defaultAddress, H2B, data)
    }

    fun buildLightOn(defaultAddress: Int = DEFAULT_ADDRESS): String =
        buildCommand(defaultAddress, H0B, newDataArray().apply { this[0] = 1 })

    fun buildLightOff(defaultAddress: Int = DEFAULT_ADDRESS): String =
        buildCommand(defaultAddress, H0B, newDataArray().apply { this[0] = 0 })

    /**
     * Only the low byte is kept, so 256 becomes "00" and -1 becomes "FF".
     */
    fun toHex(value: Int): String = "%02X".format(value and 0xFF)

    fun parseAddress(address: String?): Int {
        val normalized = address?.trim().orEmpty()
        if (normalized.isEmpty()) {
            return DEFAULT_ADDRESS
        }
        // Decimal is tried first, so "10" parses as 10 and normalizes to 1; only strings that fail
        // decimal parsing, such as "0x05" giving 5, are read as hex.
        normalized.toIntOrNull()?.let { return normalizeAddress(it) }
        val trimmed = normalized.removePrefix("0x").removePrefix("0X")
        trimmed.toIntOrNull(16)?.let { return normalizeAddress(it) }
        return DEFAULT_ADDRESS
    }

    fun parseChannelTarget(channel: String): ChannelTarget? {
        val numeric = channel.trim().toIntOrNull() ?: return null
        // Example: "312" gives address 3 and motor 12, so motorIndex 2; "305" is rejected because
        // motor 5 is below 10, and "912" because address 9 exceeds 8.
        val address = numeric / 100
        val motor = numeric % 100
        if (address !in 1..8 || motor !in 10..99) {
            return null
        }
        return ChannelTarget(address = address, motorIndex = motor - 10)
    }

    fun buildCommand(address: Int, command: String, data: IntArray = newDataArray()): String {
        val body = buildString {
            append(toHex(normalizeAddress(address)))
            append(command)
            data.take(DATA_LENGTH).forEach { append(toHex(it)) }
            // A 16-element array needs no fill; a 4-element array gets twelve "00" pairs.
            val fillCount = DATA_LENGTH - data.size.coerceAtMost(DATA_LENGTH)
            repeat(fillCount) { append("00") }
        }
        // The checksum is taken over body.decode() and appended after the body, and the whole
        // string is then uppercased.
        val crc = Crc.checksum(body.decode())
        return (body + Crc.toHexString(crc)).uppercase()
    }

    fun newDataArray(): IntArray = IntArray(DATA_LENGTH)

    /**
     * Any address outside 1..8, including 0 and negatives, silently becomes 1.
     */
    fun normalizeAddress(address: Int): Int =
        if (address in 1..8) address else DEFAULT_ADDRESS

    data class ChannelTarget(
        val address: Int,
        val motorIndex: Int,
    )
}

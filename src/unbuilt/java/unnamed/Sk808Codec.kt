/*
 * Builds and checks hex-string command frames that end in a four-digit CRC over the preceding
 * bytes. Incoming text is stripped of whitespace and uppercased, then validateFrame or
 * verifyWithKey compares the trailing CRC with one recomputed by calcCrcHex. Outgoing builders
 * clamp the address to 1..3 and either delegate to ProtocolFrames or build the body here and
 * append its CRC. Keyed frames mix a per-key salt byte into the CRC without sending it, so both
 * ends must use the same key.
 */
package unnamed

import kotlin.random.Random

object Sk808Codec {
    private const val DEFAULT_ADDRESS = 0x01
    const val SK808_DEFAULT_KEY = 0x04
    private val SK808_APK_KEY_RANGE = 0x04..0x62

    // Per-key salt bytes (placeholder values), indexed by key - 1
    private val sk808SaltTable = IntArray(99)

    /**
     * Accepts only frames of at least five bytes whose second byte is 05. The key's salt, as two
     * hex digits, is appended to everything before the CRC, and the CRC of that must equal the
     * trailing four digits. An unknown key returns false.
     */
    fun verifyWithKey(hexData: String?, key: Int): Boolean {
        val data = hexData.orEmpty().replace("\\s".toRegex(), "").uppercase()
        if (data.length < 10 || data.length % 2 != 0 || data.substring(2, 4) != "05") return false
        val salt = getSaltByKey(key)?.toString(16)?.uppercase()?.padStart(2, '0') ?: return false
        val source = data.dropLast(4)
        return calcCrcHex(source + salt) == data.takeLast(4)
    }

    fun isTypeTwoFrame(hexData: String?): Boolean {
        val valid = validateFrame(hexData) ?: return false
        return valid.length == 10 && valid.substring(2, 4) == SK808_CPU_TYPE_TWO
    }

    /**
     * A ten-digit frame holds the address, 02, the key and the CRC. The key byte is returned only
     * when getSaltByKey knows it, so 00 or any value above 99 gives null.
     */
    fun parseTypeTwoValue(hexData: String?): Int? {
        val valid = validateFrame(hexData) ?: return null
        if (valid.length != 10 || valid.substring(2, 4) != SK808_CPU_TYPE_TWO) return null
        val key = valid.substring(4, 6).toInt(16)
        return key.takeIf { getSaltByKey(it) != null }
    }

    fun parseAddress(address: String?): Int = ProtocolFrames.parseAddress(address)

    /**
     * Channels are one-based and numbered board after board. With 100 aisles, channel 250 gives
     * zeroBased 249, address 3 and motorIndex 49. Channel 301 would need address 4, so it yields
     * null.
     */
    fun parseChannel(channel: String, boardMaxAisleCount: Int): ChannelTarget? {
        val number = channel.trim().toIntOrNull()?.takeIf { it > 0 } ?: return null
        if (boardMaxAisleCount <= 0) return null
        val zeroBased = number - 1
        val address = zeroBased / boardMaxAisleCount + 1
        if (address !in 1..3) return null
        val motorIndex = zeroBased % boardMaxAisleCount
        if (motorIndex !in 0..255) return null
        return ChannelTarget(address = address, motorIndex = motorIndex)
    }

    /**
     * Keys are one-based, so key 1 reads index 0; keys outside 1..99 give null.
     */
    fun getSaltByKey(key: Int): Int? = key.takeIf { it in 1..sk808SaltTable.size }?.let { sk808SaltTable[it - 1] }

    fun toHexByte(value: Int): String = "%02X".format(value and 0xFF)

    fun buildStatusCommand(address: Int): String = ProtocolFrames.buildStatusFrame(sanitizeAddress(address))

    fun buildChannelAddress(channel: String, boardMaxAisleCount: Int): String? =
        ProtocolFrames.buildChannelFrame(channel, boardMaxAisleCount)

    fun buildVersionCommand(address: Int): String = ProtocolFrames.buildVersionFrame(sanitizeAddress(address))

    fun buildResetCommand(address: Int): String = ProtocolFrames.buildResetFrame(sanitizeAddress(address))

    fun buildQueryCommand(address: Int): String = ProtocolFrames.buildQueryFrame(sanitizeAddress(address))

    fun buildEnableCommand(address: Int, enabled: Boolean): String =
        ProtocolFrames.buildEnableFrame(sanitizeAddress(address), enabled)

    /**
     * Modes outside 0..99 give null. Mode 5 at address 2 builds the body 020700050000 before the
     * CRC.
     */
    fun buildModeCommand(address: Int, mode: Int): String? {
        if (mode !in 0..99) return null
        val body = "${toHexByte(sanitizeAddress(address))}0700${toHexByte(mode)}0000"
        return body + calcCrcHex(body)
    }

    fun buildKeyCommand(address: Int, key: Int): String? {
        getSaltByKey(key) ?: return null
        val body = "${toHexByte(sanitizeAddress(address))}02${toHexByte(key)}"
        return body + calcCrcHex(body)
    }

    /**
     * The board count is normalized first, so channel 5 with a count of 0 becomes address 01 and
     * motor 04, giving the body 010504. The salt enters the CRC but is left out of the returned
     * frame.
     */
    fun buildKeyedCommand(channel: String, key: Int, boardMaxAisleCount: Int): String? {
        val target = parseChannel(channel, normalizeAisleCount(boardMaxAisleCount)) ?: return null
        val salt = getSaltByKey(key)?.let(::toHexByte) ?: return null
        val body = "${toHexByte(target.address)}05${toHexByte(target.motorIndex)}"
        return body + calcCrcHex(body, salt)
    }

    /**
     * Counts outside 1..255 fall back to 100.
     */
    fun normalizeAisleCount(boardMaxAisleCount: Int): Int =
        boardMaxAisleCount.takeIf { it in 1..255 } ?: 100

    fun getKeyRange(): IntRange = SK808_APK_KEY_RANGE

    /**
     * Adds one to last because nextInt excludes its upper bound.
     */
    fun randomKey(): Int = Random.nextInt(SK808_APK_KEY_RANGE.first, SK808_APK_KEY_RANGE.last + 1)

    fun getCommandCode(hexData: String?): String? = validateFrame(hexData)?.substring(2, 4)

    /**
     * Needs at least six hex digits, one byte plus the two CRC bytes, and an even length. It
     * returns the normalized string only when the last four digits match the CRC of the rest.
     */
    fun validateFrame(hexData: String?): String? {
        val data = hexData.orEmpty().replace("\\s".toRegex(), "").uppercase()
        if (data.length < 6 || data.length % 2 != 0) return null
        val crc = calcCrcHex(data.dropLast(4))
        return data.takeIf { crc == data.takeLast(4) }
    }

    /**
     * Addresses outside 1..3, such as 0 or 4, become DEFAULT_ADDRESS.
     */
    fun sanitizeAddress(address: Int): Int = address.takeIf { it in 1..3 } ?: DEFAULT_ADDRESS

    // The extra hex takes part in the CRC but is not sent in the frame
    fun calcCrcHex(body: String, extraHexForCrcOnly: String = ""): String {
        val crcBytes = CRC16Util.calcCrc16(HexCodec3.decode(body + extraHexForCrcOnly))
        return CRC16Util.getCrc(crcBytes).uppercase()
    }

    data class ChannelTarget(
        val address: Int,
        val motorIndex: Int
    )

    private const val SK808_CPU_TYPE_TWO = "02"
}

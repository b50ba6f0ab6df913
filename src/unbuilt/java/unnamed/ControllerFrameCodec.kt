/*
 * Builds and reads hex-string frames for a board controller. Each frame is an address byte, a
 * command byte and optional payload bytes, written as two-digit uppercase hex and followed by a
 * checksum from computeCrc. Encoders check their inputs and return null instead of a frame when an
 * address, key, channel or config field is out of range. Parsers normalise the text through
 * HexFrameParser, check length, command and checksum, then decode the fields, again returning null
 * on any mismatch. Channel numbers 1..500 map to a board address and a motor index through
 * parseChannel, which the open, status and secured open encoders share.
 */
package unnamed

object ControllerFrameCodec {
    const val COMMAND_KEY = 0x02
    const val COMMAND_STATUS = 0x03
    const val COMMAND_OPEN = 0x05
    const val COMMAND_ACK = 0x06
    const val COMMAND_CONFIG = 0x07

    /**
     * Zero is the default for every encodeConfig field, and isEmpty and matches treat it as a
     * field left unset.
     */
    const val CONFIG_UNCHANGED = 0x00
    const val BAUD_RATE_9600 = 0x02
    const val BAUD_RATE_115200 = 0x05

    const val MODE_60M_40L = 0x01
    const val MODE_100L = 0x02
    const val MODE_100M = 0x03
    const val MODE_60C_40L_1 = 0x04
    const val MODE_60C_40L_2 = 0x05
    const val MODE_60C_40L_3 = 0x06
    const val MODE_60C_40L_4 = 0x07
    const val MODE_100D = 0x08

    const val LIGHT_CURTAIN_OFF = 0x01
    const val LIGHT_CURTAIN_ON = 0x02

    const val RUN_RESTART = 0x07

    /**
     * Five boards of 100 channels give the channel numbers 1..500 that parseChannel accepts.
     */
    const val MAX_BOARDS = 5
    const val CHANNELS_PER_BOARD = 100
    private val APK_KEY_RANGE = 1..99

    // Key bytes indexed by the start key (1..99); placeholder values, the real table must be supplied.
    private val apkKeyTable = IntArray(100)
    val apkKeyRange: IntRange get() = APK_KEY_RANGE
    /**
     * Picks a key from 1..99, so the result always passes the range check in getApkKey.
     */
    fun randomApkKey(): Int = APK_KEY_RANGE.random()

    fun isValidAddress(address: Int): Boolean {
        return address in 1..MAX_BOARDS
    }

    /**
     * Mode accepts 0..8, which covers every MODE_ value, and light curtain accepts 0..2. Baud and
     * run accept only the listed codes, so mode 9 or baud 0x03 makes the whole config invalid.
     */
    fun isValidConfig(address: Int, baudRateCode: Int, mode: Int, lightCurtainStatus: Int, runStatus: Int): Boolean {
        return isValidAddress(address) &&
            baudRateCode in setOf(CONFIG_UNCHANGED, BAUD_RATE_9600, BAUD_RATE_115200) &&
            mode in CONFIG_UNCHANGED..MODE_100D &&
            lightCurtainStatus in CONFIG_UNCHANGED..LIGHT_CURTAIN_ON &&
            runStatus in setOf(CONFIG_UNCHANGED, RUN_RESTART)
    }

    /**
     * Masks to the low byte before formatting, so 255 and -1 both give "FF" and 256 gives "00".
     */
    fun toHexByte(value: Int): String = "%02X".format(value and 0xFF)

    /**
     * Example: address 1 with COMMAND_STATUS gives the body "0103", and the checksum hex is
     * appended to it. Nothing is range-checked here, so callers must validate first.
     */
    fun encodeFrame(address: Int, command: Int, payload: ByteArray = byteArrayOf()): String {
        val body = buildString {
            append(toHexByte(address))
            append(toHexByte(command))
            payload.forEach { append(toHexByte(it.toInt())) }
        }
        return body + computeCrc(body)
    }

    /**
     * The suffix is hashed after the body but is not returned, so a byte can enter the checksum
     * without appearing in the frame. encodeFrame passes no suffix.
     */
    fun computeCrc(body: String, crcOnlySuffix: String = ""): String {
        val crc = Crc.checksum(HexCodec.decode(body + crcOnlySuffix))
        return Crc.toHex(crc).uppercase()
    }

    fun encodeStatus(address: Int): String? {
        if (!isValidAddress(address)) return null
        return encodeFrame(address, COMMAND_STATUS)
    }

    fun encodeKey(address: Int, key: Int): String? {
        // The range check keeps key.toByte() within 1..99, so the byte never wraps.
        if (!isValidAddress(address) || key !in APK_KEY_RANGE) return null
        return encodeFrame(address, COMMAND_KEY, byteArrayOf(key.toByte()))
    }

    fun encodeOpen(channel: String): String? {
        // Channel 250 becomes address 3 and motor index 49, giving payload byte 0x31.
        val target = parseChannel(channel) ?: return null
        return encodeFrame(target.address, COMMAND_OPEN, byteArrayOf(target.motorIndex.toByte()))
    }

    fun encodeConfig(
        address: Int,
        baudRateCode: Int = CONFIG_UNCHANGED,
        mode: Int = CONFIG_UNCHANGED,
        lightCurtainStatus: Int = CONFIG_UNCHANGED,
        runStatus: Int = CONFIG_UNCHANGED
    ): String? {
        if (!isValidConfig(address, baudRateCode, mode, lightCurtainStatus, runStatus)) return null
        return encodeFrame(
            address,
            COMMAND_CONFIG,
            byteArrayOf(baudRateCode.toByte(), mode.toByte(), lightCurtainStatus.toByte(), runStatus.toByte())
        )
    }

    fun encodeAck(address: Int): String? {
        if (!isValidAddress(address)) return null
        return encodeFrame(address, COMMAND_ACK)
    }

    fun encodeRestart(address: Int): String? {
        // Only the run field is set, and the other three stay 0, meaning unchanged.
        return encodeConfig(address, runStatus = RUN_RESTART)
    }

    fun encodeMode(address: Int, mode: Int): String? {
        return encodeConfig(address, mode = mode)
    }

    fun parseAddress(frame: String): Int? {
        val normalized = HexFrameParser.normalizeHex(frame) ?: return null
        if (!HexFrameParser.isValidFrame(normalized)) return null
        // Unlike parseCommand, this needs a frame that HexFrameParser accepts. It then reads the
        // first byte and rejects addresses outside 1..5.
        return normalized.substring(0, 2).toIntOrNull(16)?.takeIf(::isValidAddress)
    }

    fun parseCommand(frame: String): Int? {
        val normalized = HexFrameParser.normalizeHex(frame) ?: return null
        if (normalized.length < 4) return null
        // Reads the second byte without checking the checksum or the address, so a frame can be
        // classified before the stricter parsers validate it.
        return normalized.substring(2, 4).toIntOrNull(16)
    }

    fun parseKey(frame: String): Int? {
        val normalized = HexFrameParser.normalizeHex(frame) ?: return null
        // Ten hex digits hold the address, the command, one key byte and four checksum digits.
        if (normalized.length != 10 || parseCommand(normalized) != COMMAND_KEY || !HexFrameParser.isValidFrame(normalized)) return null
        return normalized.substring(4, 6).toIntOrNull(16)?.takeIf { it in APK_KEY_RANGE }
    }

    fun parseChannelTarget(frame: String): ChannelTarget? {
        val normalized = HexFrameParser.normalizeHex(frame) ?: return null
        if (normalized.length != 10 || parseCommand(normalized) != COMMAND_OPEN || !HexFrameParser.isValidFrame(normalized)) return null
        val address = parseAddress(normalized) ?: return null
        // The index must be 0..99, the same range that parseChannel produces.
        val motorIndex = normalized.substring(4, 6).toIntOrNull(16)?.takeIf { it in 0 until CHANNELS_PER_BOARD } ?: return null
        return ChannelTarget(address = address, motorIndex = motorIndex)
    }

    fun parseConfigRequest(frame: String): ConfigurationRequest? {
        val normalized = HexFrameParser.normalizeHex(frame) ?: return null
        // Sixteen digits hold the address, the command, four config bytes and the checksum. The
        // decoded fields are then rechecked with the same rules encodeConfig uses.
        if (normalized.length != 16 || parseCommand(normalized) != COMMAND_CONFIG || !HexFrameParser.isValidFrame(normalized)) return null
        val bytes = HexCodec.decode(normalized)
        // Masking with 0xFF turns signed bytes into 0..255 before the range checks.
        val address = bytes[0].toInt() and 0xFF
        val baudRateCode = bytes[2].toInt() and 0xFF
        val mode = bytes[3].toInt() and 0xFF
        val lightCurtainStatus = bytes[4].toInt() and 0xFF
        val runStatus = bytes[5].toInt() and 0xFF
        if (!isValidConfig(address, baudRateCode, mode, lightCurtainStatus, runStatus)) return null
        return ConfigurationRequest(
            address = address,
            baudRateCode = baudRateCode,
            mode = mode,
            lightCurtainStatus = lightCurtainStatus,
            runStatus = runStatus
        )
    }

    fun encodeChannelStatus(channel: String): String? {
        val target = parseChannel(channel) ?: return null
        // Status frames carry no payload, so only the channel's board address is used, and every
        // channel on one board yields the same frame.
        return encodeFrame(target.address, COMMAND_STATUS)
    }

    fun parseChannel(channel: String): ChannelTarget? {
        val channelNumber = channel.trim().toIntOrNull() ?: return null
        if (channelNumber !in 1..(MAX_BOARDS * CHANNELS_PER_BOARD)) return null
        // Shifting to zero-based puts channel 100 on address 1, index 99, and channel 101 on
        // address 2, index 0.
        val zeroBasedChannel = channelNumber - 1
        return ChannelTarget(
            address = (zeroBasedChannel / CHANNELS_PER_BOARD) + 1,
            motorIndex = zeroBasedChannel % CHANNELS_PER_BOARD
        )
    }

    data class ChannelTarget(
        val address: Int,
        val motorIndex: Int
    )

    data class ConfigurationRequest(
        val address: Int,
        val baudRateCode: Int,
        val mode: Int,
        val lightCurtainStatus: Int,
        val runStatus: Int
    ) {
        fun isEmpty(): Boolean = baudRateCode == CONFIG_UNCHANGED &&
            mode == CONFIG_UNCHANGED &&
            lightCurtainStatus == CONFIG_UNCHANGED &&
            runStatus == CONFIG_UNCHANGED

        fun isModeOnly(): Boolean = baudRateCode == CONFIG_UNCHANGED &&
            mode != CONFIG_UNCHANGED &&
            lightCurtainStatus == CONFIG_UNCHANGED &&
            runStatus == CONFIG_UNCHANGED

        fun matches(response: ResponseParser.ConfigurationResponse): Boolean {
            // Empty and mode-only requests accept any response that reports a configuration.
            // Otherwise every non-zero field must equal the response's field, so baud 0x05 alone
            // matches only a response with baudRateCode 5.
            return if (isEmpty() || isModeOnly()) {
                response.hasConfiguration
            } else {
                (baudRateCode == CONFIG_UNCHANGED || response.baudRateCode == baudRateCode) &&
                    (mode == CONFIG_UNCHANGED || response.mode == mode) &&
                    (lightCurtainStatus == CONFIG_UNCHANGED || response.lightCurtainStatus == lightCurtainStatus) &&
                    (runStatus == CONFIG_UNCHANGED || response.runStatus == runStatus)
            }
        }
    }

    // Secured open frames: address, open command and motor index, followed by a CRC computed over
    // those three bytes plus the key-table byte, which itself is not sent.
    fun parseSecureOpen(frame: String, key: Int): ChannelTarget? {
        val normalized = HexFrameParser.normalizeHex(frame) ?: return null
        // HexFrameParser.isValidFrame is not called here, because the keyed checksum comparison
        // below does the checking.
        if (normalized.length != 10 || parseCommand(normalized) != COMMAND_OPEN) return null
        val apkKey = getApkKey(key) ?: return null
        // Compares the recomputed checksum with the frame's last four digits, so a wrong key or
        // any altered byte makes the result null.
        val expectedCrc = computeCrc(normalized.dropLast(4), toHexByte(apkKey))
        if (expectedCrc != normalized.takeLast(4)) return null
        val address = normalized.substring(0, 2).toIntOrNull(16)?.takeIf(::isValidAddress) ?: return null
        val motorIndex = normalized.substring(4, 6).toIntOrNull(16)?.takeIf { it in 0 until CHANNELS_PER_BOARD }
            ?: return null
        return ChannelTarget(address, motorIndex)
    }

    fun encodeSecureOpen(channel: String, key: Int): String? {
        val target = parseChannel(channel) ?: return null
        val apkKey = getApkKey(key) ?: return null
        // Uses the same byte layout as encodeOpen but is built by hand, because encodeFrame cannot
        // pass a checksum-only suffix.
        val full = toHexByte(target.address) + toHexByte(COMMAND_OPEN) + toHexByte(target.motorIndex)
        return full + computeCrc(full, toHexByte(apkKey))
    }

    /**
     * The range check keeps the index within 1..99, so slot 0 of the table is never read.
     */
    private fun getApkKey(key: Int): Int? = if (key in apkKeyRange) apkKeyTable[key] else null
}

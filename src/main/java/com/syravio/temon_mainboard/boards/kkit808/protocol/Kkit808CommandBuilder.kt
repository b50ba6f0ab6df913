/*
 * Builds and parses hex-string frames for a controller that drives motors spread across several
 * boards. The builders turn a channel number or board address plus settings into address, command,
 * payload and CRC hex text, and they return null when an address, key, channel or setting fails
 * validation. The internal readers reverse this for open, handshake and configuration frames. Open
 * frames come in two forms: the secured form mixes a key-indexed table byte into the CRC, so the
 * reader must use the same key as the builder. Configuration frames carry four setting bytes, and
 * ConfigurationRequest decides whether a reported configuration answers a given request.
 */
package com.syravio.temon_mainboard.boards.kkit808.protocol

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import kotlin.random.Random

/**
 * Kkit808协议命令构造器。
 *
 * 帧格式：地址1字节 + 指令1字节 + 载荷，末尾附CRC16 2字节。
 * - 配置指令载荷4字节，使用标准CRC16。
 *
 * 外部通道号从1开始连续编号，每个物理主板承载100个通道。
 */
object Kkit808CommandBuilder {
    /**
     * The board address is 1-based (1..MAX_BOARDS), while motorIndex is 0-based within its board
     * (0..99).
     */
    data class ChannelTarget(val address: Int, val motorIndex: Int)
    data class ConfigurationRequest(
        val address: Int,
        val baudRateCode: Int,
        val mode: Int,
        val lightCurtainStatus: Int,
        val runStatus: Int,
    ) {
        /**
         * True when all four fields are unchanged, which is exactly the frame queryConfiguration
         * builds.
         */
        val isQuery: Boolean
            get() = baudRateCode == CONFIG_UNCHANGED && mode == CONFIG_UNCHANGED &&
                lightCurtainStatus == CONFIG_UNCHANGED && runStatus == CONFIG_UNCHANGED

        private val isModeOnlyUpdate: Boolean
            get() = baudRateCode == CONFIG_UNCHANGED && mode != CONFIG_UNCHANGED &&
                lightCurtainStatus == CONFIG_UNCHANGED && runStatus == CONFIG_UNCHANGED

        fun matches(response: Kkit808Parser.ConfigurationResponse): Boolean {
            // A query or a mode-only change is accepted by any response that carries device
            // settings, without comparing values, so the returned mode is not checked for
            // mode-only requests.
            if (isQuery || isModeOnlyUpdate) return response.hasDeviceSettings
            // Otherwise each field the request set must be echoed back, and unchanged fields are
            // ignored. Example: setLightCurtain(true) sets lightCurtainStatus to 2, so any
            // response with lightCurtainStatus 2 matches, whatever its baud or mode.
            return (baudRateCode == CONFIG_UNCHANGED || response.baudRateCode == baudRateCode) &&
                (mode == CONFIG_UNCHANGED || response.mode == mode) &&
                (lightCurtainStatus == CONFIG_UNCHANGED || response.lightCurtainStatus == lightCurtainStatus) &&
                (runStatus == CONFIG_UNCHANGED || response.runStatus == runStatus)
        }
    }

    /**
     * Together these cap channel numbers at 5 * 100 = 500.
     */
    const val MAX_BOARDS = 5
    const val CHANNELS_PER_BOARD = 100

    const val COMMAND_KEY = 0x02
    const val COMMAND_STATUS = 0x03
    const val COMMAND_OPEN = 0x05
    const val COMMAND_ACK = 0x06
    const val COMMAND_CONFIG = 0x07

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
    const val CONFIG_UNCHANGED = 0
    /**
     * Keys outside 1..99 are rejected both when handshake and secured frames are built and when
     * they are read back.
     */
    val APK_KEY_RANGE: IntRange = 1..99

    // 盐值表占位，按key索引（0..99）。
    private val apkKeyTable = IntArray(100)

    /**
     * Each byte becomes two uppercase hex digits. A frame with one payload byte is therefore 6 hex
     * chars plus 4 CRC chars, the 10-char length that the open and handshake readers expect.
     */
    fun frame(address: Int, command: Int, payload: ByteArray = byteArrayOf()): String {
        val body = buildString {
            append(byteHex(address))
            append(byteHex(command))
            payload.forEach { append(byteHex(it.toInt())) }
        }
        return body + crc(body)
    }

    /** 构造握手帧，key需在 [APK_KEY_RANGE] 内。 */
    fun keyHandshake(address: Int, key: Int): String? {
        if (!isValidAddress(address) || key !in APK_KEY_RANGE) return null
        return frame(address, COMMAND_KEY, byteArrayOf(key.toByte()))
    }

    /** 不加盐的开启命令；加盐版本见 [securedOpenChannel]。 */
    fun openChannel(channel: String): String? {
        val target = resolveChannel(channel) ?: return null
        return frame(target.address, COMMAND_OPEN, byteArrayOf(target.motorIndex.toByte()))
    }

    /** 开启命令：按key查表取盐字节，盐只参与CRC计算，不写入帧体。 */
    fun securedOpenChannel(channel: String, key: Int): String? {
        val target = resolveChannel(channel) ?: return null
        val salt = saltForKey(key) ?: return null
        // The body is assembled by hand rather than through frame, because frame would append the
        // unsalted CRC.
        val body = byteHex(target.address) + byteHex(COMMAND_OPEN) + byteHex(target.motorIndex)
        return body + crc(body, byteHex(salt))
    }

    fun ack(address: Int): String? {
        if (!isValidAddress(address)) return null
        return frame(address, COMMAND_ACK)
    }

    fun queryStatus(address: Int): String? {
        if (!isValidAddress(address)) return null
        return frame(address, COMMAND_STATUS)
    }

    fun queryStatus(channel: String): String? {
        val target = resolveChannel(channel) ?: return null
        return frame(target.address, COMMAND_STATUS)
    }

    fun setBaudRate(address: Int, baudRate: Int): String? {
        val code = when (baudRate) {
            9600 -> BAUD_RATE_9600
            115200 -> BAUD_RATE_115200
            else -> return null
        }
        return configure(address, baudRateCode = code)
    }

    fun setMode(address: Int, mode: Int): String? {
        return configure(address, mode = mode)
    }

    fun setLightCurtain(address: Int, enabled: Boolean): String? {
        return configure(address, lightCurtainStatus = if (enabled) LIGHT_CURTAIN_ON else LIGHT_CURTAIN_OFF)
    }

    /**
     * Uses the first board when no address is given.
     */
    fun restart(address: Int = 1): String? {
        return configure(address, runStatus = RUN_RESTART)
    }

    fun queryConfiguration(address: Int): String? {
        return configure(address)
    }

    fun resolveChannel(channel: String): ChannelTarget? {
        val number = channel.trim().toIntOrNull() ?: return null
        // Surrounding whitespace is accepted, but non-numeric text or a number outside 1..500
        // gives null.
        if (number !in 1..(MAX_BOARDS * CHANNELS_PER_BOARD)) return null
        // Shifting to zero-based makes the division split cleanly. Channel 250 becomes 249, giving
        // address 249 / 100 + 1 = 3 and motor 49. Channel 100 maps to board 1, motor 99, and
        // channel 101 maps to board 2, motor 0.
        val zeroBased = number - 1
        return ChannelTarget(
            address = zeroBased / CHANNELS_PER_BOARD + 1,
            motorIndex = zeroBased % CHANNELS_PER_BOARD,
        )
    }

    /**
     * The payload order is baud, mode, light curtain, run status, the same byte positions 2 to 5
     * that configurationRequest reads back. When every value is left at CONFIG_UNCHANGED, this
     * builds a pure query.
     */
    fun configure(
        address: Int,
        baudRateCode: Int = CONFIG_UNCHANGED,
        mode: Int = CONFIG_UNCHANGED,
        lightCurtainStatus: Int = CONFIG_UNCHANGED,
        runStatus: Int = CONFIG_UNCHANGED,
    ): String? {
        if (!isValidConfiguration(address, baudRateCode, mode, lightCurtainStatus, runStatus)) return null
        return frame(
            address = address,
            command = COMMAND_CONFIG,
            payload = byteArrayOf(
                baudRateCode.toByte(),
                mode.toByte(),
                lightCurtainStatus.toByte(),
                runStatus.toByte(),
            ),
        )
    }

    /**
     * The suffix is added only to the bytes fed into the CRC, never to the returned text, so the
     * salt byte changes the checksum without appearing in the frame.
     */
    private fun crc(body: String, crcOnlySuffix: String = ""): String {
        val crcBytes = CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(body + crcOnlySuffix))
        return CRC16Util.getCrc(crcBytes).uppercase()
    }

    /**
     * Masking keeps only the low byte, so 256 becomes "00" and -1 becomes "FF".
     */
    private fun byteHex(value: Int): String {
        return "%02X".format(value and 0xFF)
    }

    /**
     * Index 0 of the table is never read, because key 0 is outside APK_KEY_RANGE.
     */
    private fun saltForKey(key: Int): Int? {
        return if (key in APK_KEY_RANGE) apkKeyTable[key] else null
    }

    private fun isValidConfiguration(
        address: Int,
        baudRateCode: Int,
        mode: Int,
        lightCurtainStatus: Int,
        runStatus: Int,
    ): Boolean {
        // Accepted values are baud code 0, 2 or 5, mode 0 to 8, light curtain 0 to 2, and run
        // status 0 or 7.
        return isValidAddress(address) &&
            baudRateCode in listOf(CONFIG_UNCHANGED, BAUD_RATE_9600, BAUD_RATE_115200) &&
            mode in CONFIG_UNCHANGED..MODE_100D &&
            lightCurtainStatus in CONFIG_UNCHANGED..LIGHT_CURTAIN_ON &&
            runStatus in listOf(CONFIG_UNCHANGED, RUN_RESTART)
    }

    /** 在 [APK_KEY_RANGE] 内随机生成key。 */
    fun randomKey(): Int = Random.nextInt(APK_KEY_RANGE.first, APK_KEY_RANGE.last + 1)

    /** 从帧中取指令码（第2字节）。 */
    internal fun commandCode(frame: String): Int? {
        val normalized = Kkit808FrameCodec.normalize(frame) ?: return null
        // Needs at least the address and command bytes, four hex chars; the CRC is not checked
        // here.
        if (normalized.length < 4) return null
        return normalized.substring(2, 4).toIntOrNull(16)
    }

    /** 从CRC有效的开启帧中解析目标地址和电机序号。 */
    internal fun openTarget(frame: String): ChannelTarget? {
        val normalized = Kkit808FrameCodec.normalize(frame) ?: return null
        // An open frame is exactly an address, a command, a motor byte and the CRC. The unsalted
        // CRC must hold, so secured open frames fail here and must be read with securedOpenTarget.
        if (normalized.length != 10 || commandCode(normalized) != COMMAND_OPEN ||
            !Kkit808FrameCodec.hasValidCrc(normalized)
        ) return null
        val address = frameAddress(normalized) ?: return null
        val motorIndex = normalized.substring(4, 6).toIntOrNull(16) ?: return null
        // A motor byte of 100 or more maps to no valid channel and is rejected.
        if (motorIndex !in 0 until CHANNELS_PER_BOARD) return null
        return ChannelTarget(address, motorIndex)
    }

    /** CRC有效时取帧地址，地址非法则返回null。 */
    internal fun frameAddress(frame: String): Int? {
        val normalized = Kkit808FrameCodec.normalize(frame) ?: return null
        if (!Kkit808FrameCodec.hasValidCrc(normalized)) return null
        // The CRC is checked here even when the caller already checked it, because this method can
        // also be called on its own.
        return normalized.substring(0, 2).toIntOrNull(16)?.takeIf(::isValidAddress)
    }

    /** 从握手帧中读取key，超出 [APK_KEY_RANGE] 时返回null。 */
    internal fun handshakeKey(frame: String): Int? {
        val normalized = Kkit808FrameCodec.normalize(frame) ?: return null
        if (normalized.length != 10 || commandCode(normalized) != COMMAND_KEY ||
            !Kkit808FrameCodec.hasValidCrc(normalized)
        ) return null
        // The key byte sits at hex chars 4..6, and a key of 0 or above 99 yields null even when
        // the CRC is valid.
        return normalized.substring(4, 6).toIntOrNull(16)?.takeIf { it in APK_KEY_RANGE }
    }

    /** 解析8字节配置帧；配置非法时返回null。 */
    internal fun configurationRequest(frame: String): ConfigurationRequest? {
        val normalized = Kkit808FrameCodec.normalize(frame) ?: return null
        if (normalized.length != 16 || commandCode(normalized) != COMMAND_CONFIG ||
            !Kkit808FrameCodec.hasValidCrc(normalized)
        ) return null
        // Byte 1, the command, is skipped because it was already checked to be the configuration
        // code.
        val bytes = SerialDataUtils.HexToByteArr(normalized)
        val request = ConfigurationRequest(
            address = bytes[0].toInt() and 0xFF,
            baudRateCode = bytes[2].toInt() and 0xFF,
            mode = bytes[3].toInt() and 0xFF,
            lightCurtainStatus = bytes[4].toInt() and 0xFF,
            runStatus = bytes[5].toInt() and 0xFF,
        )
        // The decoded values are validated again, so an incoming frame is held to the same ranges
        // as one built by configure.
        if (!isValidConfiguration(
                request.address,
                request.baudRateCode,
                request.mode,
                request.lightCurtainStatus,
                request.runStatus,
            )
        ) return null
        return request
    }

    /** 用key对应的盐校验CRC后，解析开启帧的目标。 */
    internal fun securedOpenTarget(frame: String, key: Int): ChannelTarget? {
        val normalized = Kkit808FrameCodec.normalize(frame) ?: return null
        // The CRC check waits until the salt for the key is known.
        if (normalized.length != 10 || commandCode(normalized) != COMMAND_OPEN) return null
        val salt = saltForKey(key) ?: return null
        // The salt byte is appended after the 6-char body, and the result is compared with the
        // last 4 chars, matching how securedOpenChannel computed it.
        val crcValid = crc(normalized.dropLast(4), byteHex(salt)) == normalized.takeLast(4)
        if (!crcValid) return null
        // The address is read directly rather than through frameAddress, which would reject the
        // frame for failing the unsalted CRC.
        val address = normalized.substring(0, 2).toIntOrNull(16)?.takeIf(::isValidAddress) ?: return null
        val motorIndex = normalized.substring(4, 6).toIntOrNull(16) ?: return null
        if (motorIndex !in 0 until CHANNELS_PER_BOARD) return null
        return ChannelTarget(address, motorIndex)
    }

    /**
     * Valid addresses are 1 to 5, so address 0 is invalid.
     */
    private fun isValidAddress(address: Int): Boolean {
        return address in 1..MAX_BOARDS
    }
}

/*
 * Builds and checks SK918 hex command frames, each ending in a four-digit uppercase CRC16 over the
 * preceding bytes. Builders resolve a board address in 1..3, format fields with byteHex and append
 * crc, and several commands are handed to Adh815CommandBuilder with the resolved address. The
 * SK808 flow runs in order: pick a key and send sk808KeyHandshake, read the board's key with
 * sk808Key, then open channels with openChannel808 and check replies with isValidSk808Open using
 * that same key, whose salt byte enters the CRC. Incoming hex is stripped of whitespace and
 * uppercased before any check.
 */
package com.syravio.temon_mainboard.boards.sk918.protocol

import com.syravio.temon_mainboard.boards.adh815.protocol.Adh815CommandBuilder
import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import kotlin.random.Random

object Sk918CommandBuilder {

    /**
     * Board address and zero-based motor slot that a one-based channel number maps to.
     */
    data class ChannelTarget(
        val address: Int,
        val motorIndex: Int,
    )

    private const val DEFAULT_ADDRESS = 1
    const val SK808_DEFAULT_KEY = 0x04

    /**
     * Keys from randomSk808Key span 4 through 98, while sk808Salt accepts 1 through 99, so a key
     * read from a board may fall outside this range and still work.
     */
    val SK808_APK_KEY_RANGE: IntRange = SK808_DEFAULT_KEY..0x62

    // One salt byte per key 1..99 (placeholder values)
    private val sk808SaltTable = IntArray(99)

    /**
     * Out-of-range addresses fall back to 1 instead of failing, so address 5 yields 1.
     */
    fun resolveAddress(address: Int): Int = if (address in 1..3) address else DEFAULT_ADDRESS

    fun resolveAddress(address: String?): Int {
        return Adh815CommandBuilder.resolveAddress(address)
    }

    /**
     * The upper bound of nextInt is exclusive, hence last + 1, which makes 98 reachable.
     */
    fun randomSk808Key(): Int = Random.nextInt(
        SK808_APK_KEY_RANGE.first,
        SK808_APK_KEY_RANGE.last + 1
    )

    /**
     * Returns null for a key with no salt entry (outside 1..99); the frame is address, 02, key and
     * CRC, ten hex digits, the length isSk808KeyAck expects back.
     */
    fun sk808KeyHandshake(defaultAddress: Int = DEFAULT_ADDRESS, key: Int): String? {
        sk808Salt(key) ?: return null
        val frame = "${byteHex(resolveAddress(defaultAddress))}02${byteHex(key)}"
        return "$frame${crc(frame)}"
    }

    fun openChannel808(
        channel: String,
        key: Int,
        boardMaxAisleCount: Int = 100
    ): String? {
        // An invalid board size becomes 100, so channel 150 maps to address 2, motor 49, and
        // channel 301 to address 4, which gives null.
        val target = resolveChannel(channel, normalizeBoardMaxAisleCount(boardMaxAisleCount)) ?: return null
        val salt = sk808Salt(key) ?: return null
        val frame = "${byteHex(target.address)}05${byteHex(target.motorIndex)}"
        // The salt is included in the CRC but not sent in the frame
        return "$frame${crc(frame, byteHex(salt))}"
    }

    fun setRunMode(defaultAddress: Int = DEFAULT_ADDRESS, mode: Int): String? {
        // A valid frame is address, 07, 00, mode, 00, 00 followed by the CRC.
        if (mode !in 0..99) return null
        val frame = "${byteHex(resolveAddress(defaultAddress))}0700${byteHex(mode)}0000"
        return "$frame${crc(frame)}"
    }

    fun openChannel(channel: String, boardMaxAisleCount: Int = 100): String? {
        return Adh815CommandBuilder.openChannel(channel, boardMaxAisleCount)
    }

    fun light(defaultAddress: Int = DEFAULT_ADDRESS, enabled: Boolean): String {
        return Adh815CommandBuilder.light(resolveAddress(defaultAddress), enabled)
    }

    fun commandCode(hexData: String?): String? {
        // Yields the second byte of a CRC-valid frame as two hex digits, or null if checkedFrame
        // rejects it.
        val data = checkedFrame(hexData) ?: return null
        return data.substring(2, 4)
    }

    fun isSk808KeyAck(hexData: String?): Boolean {
        val data = checkedFrame(hexData) ?: return false
        return data.length == 10 && data.substring(2, 4) == "02"
    }

    fun sk808Key(hexData: String?): Int? {
        val data = checkedFrame(hexData) ?: return null
        if (data.length != 10 || data.substring(2, 4) != "02") return null
        val key = data.substring(4, 6).toInt(16)
        // The key is accepted only if it has a salt entry, so 00 or anything above 99 yields null.
        return key.takeIf { sk808Salt(it) != null }
    }

    fun isValidSk808Open(hexData: String?, key: Int): Boolean {
        val data = hexData.normalizedHex()
        if (data.length < 10 || data.length % 2 != 0) return false
        if (data.substring(2, 4) != "05") return false
        val salt = sk808Salt(key) ?: return false
        // Unlike checkedFrame, the salt byte of the key is appended to the body before the CRC, so
        // the key must match the one used for the open command.
        return crc(data.dropLast(4), byteHex(salt)) == data.takeLast(4).uppercase()
    }

    fun restart(defaultAddress: Int = DEFAULT_ADDRESS): String {
        return Adh815CommandBuilder.restart(resolveAddress(defaultAddress))
    }

    fun readVersion(defaultAddress: Int = DEFAULT_ADDRESS): String {
        return Adh815CommandBuilder.readVersion(resolveAddress(defaultAddress))
    }

    fun readTemp(defaultAddress: Int = DEFAULT_ADDRESS): String {
        return Adh815CommandBuilder.readTemp(resolveAddress(defaultAddress))
    }

    fun readSpring(defaultAddress: Int = DEFAULT_ADDRESS): String {
        return Adh815CommandBuilder.readSpring(resolveAddress(defaultAddress))
    }

    private fun sk808Salt(key: Int): Int? {
        // Keys are one-based while the table is zero-based.
        if (key !in 1..sk808SaltTable.size) return null
        return sk808SaltTable[key - 1]
    }

    private fun crc(value: String, appendHex: String = ""): String {
        return CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(value + appendHex))).uppercase()
    }

    /**
     * Keeps only the low eight bits, so 256 formats as 00 and 255 as FF.
     */
    private fun byteHex(value: Int): String = "%02X".format(value and 0xFF)

    private fun checkedFrame(hex: String?): String? {
        val data = hex.normalizedHex()
        // At least one body byte plus two CRC bytes are required; both CRC strings are uppercase
        // because crc uppercases and the input was normalised.
        if (data.length < 6 || data.length % 2 != 0) return null
        return data.takeIf {
            val body = it.dropLast(4)
            crc(body) == it.takeLast(4)
        }
    }

    private fun String?.normalizedHex(): String {
        return this.orEmpty().replace("\\s".toRegex(), "").uppercase()
    }

    private fun normalizeBoardMaxAisleCount(boardMaxAisleCount: Int): Int {
        return when {
            // Values outside 1..255 fall back to 100, which keeps each motor index within one
            // byte.
            boardMaxAisleCount > 0 && boardMaxAisleCount <= 255 -> boardMaxAisleCount
            else -> 100
        }
    }

    private fun resolveChannel(
        channel: String,
        boardMaxAisleCount: Int
    ): ChannelTarget? {
        val channelNo = channel.trim().toIntOrNull() ?: return null
        if (channelNo <= 0 || boardMaxAisleCount <= 0) return null
        val channelIndex = channelNo - 1
        // Channels form blocks of boardMaxAisleCount per address: with 50, channel 51 gives index
        // 50, address 2, motor 0.
        val address = channelIndex / boardMaxAisleCount + 1
        if (address !in 1..3) return null
        val aisleIndex = channelIndex % boardMaxAisleCount
        if (aisleIndex !in 0..255) return null
        return ChannelTarget(address, aisleIndex)
    }
}

/*
 * Builds and checks hex command frames for a serial vending mainboard. Each frame is an address
 * byte, a command byte and payload bytes, followed by a CRC-16 written as four hex characters.
 * Several commands are passed to Adh815CommandBuilder after the address is clamped to 1..3, while
 * the run-mode frame and the SK808 key frames are built here. The SK808 flow is ordered: a key is
 * chosen, sent with sk808KeyHandshake and read back from the reply by sk808Key. The same key must
 * then be given to openChannel808 and isValidSk808Open, because its salt byte is folded into the
 * CRC without being sent.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.adh815

import com.syravio.temon_mainboard.boards.adh815.protocol.Adh815CommandBuilder
import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils
import java.util.Locale

object Sk918CommandBuilder {
    private const val DEFAULT_ADDRESS = 1
    const val SK808_DEFAULT_KEY = 0x04
    /**
     * Keys that randomSk808Key picks from; every key in it has an entry in the salt table, which
     * covers keys 1..99.
     */
    val SK808_APK_KEY_RANGE = 0x04..0x62

    // Per-key CRC salt, indexed by key - 1; placeholder values.
    private val sk808SaltTable = IntArray(99)

    data class ChannelTarget(val address: Int, val motorIndex: Int)

    private fun byteHex(value: Int): String = "%02X".format(value and 0xFF)

    /**
     * Strips whitespace and uppercases the input, then returns it only if it has at least three
     * whole bytes and its last two bytes equal the CRC of everything before them; null input
     * becomes empty and is rejected.
     */
    private fun checkedFrame(hexData: String?): String? {
        val hex = hexData
            ?.replace("\\s".toRegex(), "")
            ?.uppercase(Locale.ROOT)
            .orEmpty()
        if (hex.length < 6 || hex.length % 2 != 0) return null
        val crc = crc(hex.dropLast(4))
        return hex.takeIf { it.takeLast(4) == crc }
    }

    /**
     * extraHexForCrcOnly is hashed after body but is not part of the returned string, so callers
     * that append the result to body send the body without that extra data.
     */
    private fun crc(body: String, extraHexForCrcOnly: String = ""): String =
        CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(body + extraHexForCrcOnly))).uppercase(Locale.ROOT)

    /**
     * Out-of-range capacities fall back to 100, e.g. 0 or 300 becomes 100, while 48 stays 48.
     */
    private fun normalizeBoardMaxAisleCount(boardMaxAisleCount: Int): Int =
        boardMaxAisleCount.takeIf { it in 1..255 } ?: 100

    private fun resolveChannel(
        channel: String,
        boardMaxAisleCount: Int,
    ): ChannelTarget? {
        // Channels are 1-based text; e.g. with 100 aisles per board, "150" gives lane 149, address
        // 2 and motor 49, while "0" or non-numeric text gives null.
        val laneIndex = channel.trim().toIntOrNull()?.minus(1) ?: return null
        if (laneIndex < 0 || boardMaxAisleCount <= 0) return null
        val address = laneIndex / boardMaxAisleCount + 1
        // Only three boards are addressable, so with 100 aisles "301" (address 4) is rejected.
        if (address !in 1..3) return null
        val motorIndex = laneIndex % boardMaxAisleCount
        if (motorIndex !in 0..255) return null
        return ChannelTarget(address, motorIndex)
    }

    fun resolveAddress(address: String?): Int = Adh815CommandBuilder.resolveAddress(address)

    fun resolveAddress(address: Int): Int = when (address) {
        in 1..3 -> address
        else -> 1
    }

    fun readVersion(defaultAddress: Int = DEFAULT_ADDRESS): String =
        Adh815CommandBuilder.readVersion(resolveAddress(defaultAddress))

    fun restart(defaultAddress: Int = DEFAULT_ADDRESS): String =
        Adh815CommandBuilder.restart(resolveAddress(defaultAddress))

    fun light(
        defaultAddress: Int = DEFAULT_ADDRESS,
        enabled: Boolean,
    ): String = Adh815CommandBuilder.light(resolveAddress(defaultAddress), enabled)

    fun setRunMode(
        defaultAddress: Int = DEFAULT_ADDRESS,
        mode: Int,
    ): String? {
        // Modes outside 0..99 produce no frame; vendPlan relies on this null to skip the step.
        if (mode !in 0..99) return null
        // E.g. address 1 and mode 5 give the body 010700050000 before the CRC is appended.
        val body = "${byteHex(resolveAddress(defaultAddress))}07" +
            "00${byteHex(mode)}0000"
        return body + crc(body)
    }

    fun readTemp(defaultAddress: Int = DEFAULT_ADDRESS): String =
        Adh815CommandBuilder.readTemp(resolveAddress(defaultAddress))

    fun readSpring(defaultAddress: Int = DEFAULT_ADDRESS): String =
        Adh815CommandBuilder.readSpring(resolveAddress(defaultAddress))

    /**
     * Returns the second byte of a CRC-valid frame as two hex digits, or null if checkedFrame
     * rejects the frame.
     */
    fun commandCode(hexData: String?): String? =
        checkedFrame(hexData)?.substring(2, 4)

    fun openChannel(
        channel: String,
        boardMaxAisleCount: Int = 100,
    ): String? = Adh815CommandBuilder.openChannel(channel, boardMaxAisleCount)

    fun randomSk808Key(): Int = SK808_APK_KEY_RANGE.random()

    fun sk808KeyHandshake(
        defaultAddress: Int = DEFAULT_ADDRESS,
        key: Int,
    ): String? {
        // Keys without a salt entry, i.e. outside 1..99, are refused here, so no handshake is
        // built for a key that openChannel808 would also refuse.
        sk808Salt(key) ?: return null
        // E.g. address 1 and key 0x10 give the body 010210.
        val body = "${byteHex(resolveAddress(defaultAddress))}02${byteHex(key)}"
        return body + crc(body)
    }

    fun isSk808KeyAck(hexData: String?): Boolean {
        val hex = checkedFrame(hexData) ?: return false
        // A key reply is exactly five bytes: address, command 02, key and two CRC bytes.
        return hex.length == 10 && hex.substring(2, 4) == "02"
    }

    fun sk808Key(hexData: String?): Int? {
        val hex = checkedFrame(hexData) ?: return null
        if (hex.length != 10 || hex.substring(2, 4) != "02") return null
        // The third byte carries the key from the reply.
        val key = hex.substring(4, 6).toInt(16)
        if (sk808Salt(key) == null) return null
        return key
    }

    fun openChannel808(
        channel: String,
        key: Int,
        boardMaxAisleCount: Int = 100,
    ): String? {
        val effectiveBoardMaxAisleCount = normalizeBoardMaxAisleCount(boardMaxAisleCount)
        val target = resolveChannel(channel, effectiveBoardMaxAisleCount) ?: return null
        val salt = sk808Salt(key) ?: return null
        // Only address, command 05 and motor byte are sent; the key's salt is mixed into the CRC
        // alone, so only a check that knows the key, such as isValidSk808Open, can match it.
        val body = "${byteHex(target.address)}05${byteHex(target.motorIndex)}"
        return body + crc(body, byteHex(salt))
    }

    fun isValidSk808Open(
        hexData: String?,
        key: Int,
    ): Boolean {
        val hex = hexData
            ?.replace("\\s".toRegex(), "")
            ?.uppercase(Locale.ROOT)
            .orEmpty()
        // checkedFrame is not used because this CRC also covers the salt byte; the frame must be
        // at least five bytes and carry command 05.
        if (hex.length < 10 || hex.length % 2 != 0 || hex.substring(2, 4) != "05") return false
        val salt = sk808Salt(key) ?: return false
        return crc(hex.dropLast(4), byteHex(salt)) == hex.takeLast(4)
    }

    /**
     * Keys map to index key - 1, so key 0, negatives and keys above 99 yield null.
     */
    private fun sk808Salt(key: Int): Int? = sk808SaltTable.getOrNull(key - 1)
}

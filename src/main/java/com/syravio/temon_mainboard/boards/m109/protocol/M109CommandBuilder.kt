/*
 * Builds M109 serial command frames as uppercase hex strings. Every frame is one address byte, one
 * command byte and 16 data bytes, followed by CRC16Util's checksum over those bytes. Channel
 * strings are split into a board address and a motor index, and addresses outside 1 to 8 fall back
 * to 1. Public builders return null on out-of-range input rather than sending a clipped command.
 */
package com.syravio.temon_mainboard.boards.m109.protocol

import com.syravio.temon_mainboard.codec.CRC16Util
import com.syravio.temon_mainboard.codec.SerialDataUtils

/**
 * M109 单厂商协议构造入口。
 *
 * 货道号格式：
 * - 百位是板卡地址 1-8；
 * - 后两位 10-99 对应电机序号 0-89。
 */
internal object M109CommandBuilder {
    /**
     * Command bytes as two hex digits, written into the frame right after the address.
     */
    const val H01: String = "01"
    const val H03: String = "03"
    const val H05: String = "05"
    const val H07: String = "07"
    const val H08: String = "08"
    const val H0B: String = "0B"
    const val H0C: String = "0C"
    const val H0D: String = "0D"
    const val H2B: String = "2B"

    private const val DEFAULT_ADDRESS: Int = 1
    private const val MAX_CURRENT_BUSINESS_INDEX: Int = 89
    /**
     * The data area is always padded to this many bytes.
     */
    private const val DATA_LENGTH: Int = 16

    /**
     * A blank or unparsable address gives 1. Decimal is tried first, so "10" parses as 10 and is
     * then normalized to 1, while "0x05" only parses as hex and gives 5.
     */
    fun resolveAddress(address: String?): Int {
        val rawAddress = address?.trim().orEmpty()
        if (rawAddress.isEmpty()) {
            return DEFAULT_ADDRESS
        }
        val parsedAddress = rawAddress.toIntOrNull()
            ?: rawAddress.removePrefix("0x").removePrefix("0X").toIntOrNull(radix = 16)
            ?: return DEFAULT_ADDRESS
        return normalizeAddress(parsedAddress)
    }

    fun readTemp(defaultAddress: Int = DEFAULT_ADDRESS): String {
        return frame(defaultAddress, H07)
    }

    fun readSpring(channel: String): String? {
        val target = resolveChannel(channel) ?: return null
        return frame(target.address, H03)
    }

    /**
     * A lightType outside 0 to 2 or a bad channel yields null. A chType of 2 selects motor type 8
     * with lock time 1; any other chType selects motor type 3 with lock time 0.
     */
    fun openChannel(channel: String, chType: Int, lightType: Int): String? {
        if (lightType !in 0..2) {
            return null
        }
        val target = resolveChannel(channel) ?: return null
        val motorType = if (chType == 2) 8 else 3
        val lockTime = if (chType == 2) 1 else 0
        return motorRunFrame(
            address = target.address,
            motorIndex = target.motorIndex,
            motorType = motorType,
            lightType = lightType,
            lockTime = lockTime
        )
    }

    /**
     * The layer goes in the first data byte and must be 0 to 9.
     */
    fun readLayerSwitch(defaultAddress: Int = DEFAULT_ADDRESS, layer: Int = 0): String? {
        if (layer !in 0..9) {
            return null
        }
        val data = zeroData()
        data[0] = layer
        return frame(defaultAddress, H2B, data)
    }

    /**
     * The switch index (0 to 6) and type (0 or 1) fill the first two data bytes.
     */
    fun openSwitch(switchIndex: Int, type: Int, defaultAddress: Int = DEFAULT_ADDRESS): String? {
        if (switchIndex !in 0..6 || type !in 0..1) {
            return null
        }
        val data = zeroData()
        data[0] = switchIndex
        data[1] = type
        return frame(defaultAddress, H08, data)
    }

    /**
     * lightOpen and lightClose share command 0B and differ only in the first data byte, 1 or 0.
     */
    fun lightOpen(defaultAddress: Int = DEFAULT_ADDRESS): String {
        val data = zeroData()
        data[0] = 1
        return frame(defaultAddress, H0B, data)
    }

    fun lightClose(defaultAddress: Int = DEFAULT_ADDRESS): String {
        val data = zeroData()
        data[0] = 0
        return frame(defaultAddress, H0B, data)
    }

    fun lightRead(defaultAddress: Int = DEFAULT_ADDRESS): String {
        return frame(defaultAddress, H0C)
    }

    fun lightReadCount(defaultAddress: Int = DEFAULT_ADDRESS): String {
        return frame(defaultAddress, H0D)
    }

    fun readVersion(defaultAddress: Int = DEFAULT_ADDRESS): String {
        return frame(defaultAddress, H01)
    }

    /**
     * Example: "312" gives address 3 and index 12, so motorIndex is 2. "1005" gives address 10 and
     * "305" gives index 5, so both return null.
     */
    private fun resolveChannel(channel: String): ChannelTarget? {
        val channelNo = channel.trim().toIntOrNull() ?: return null
        val address = channelNo / 100
        val channelIndex = channelNo % 100
        if (address !in 1..8 || channelIndex !in 10..99) {
            return null
        }
        return ChannelTarget(address = address, motorIndex = channelIndex - 10)
    }

    /**
     * Only bytes 0, 1, 2 and 6 of the data area are set; the rest stay zero.
     */
    private fun motorRunFrame(
        address: Int,
        motorIndex: Int,
        motorType: Int,
        lightType: Int,
        lockTime: Int
    ): String {
        val data = zeroData()
        data[0] = motorIndex
        data[1] = motorType
        data[2] = lightType.coerceIn(0, 2)
        data[3] = 0
        data[6] = lockTime
        return frame(address, H05, data)
    }

    private fun zeroData(): IntArray = IntArray(DATA_LENGTH)

    /**
     * The address is normalized again here, so a direct call with address 9 still produces a frame
     * for board 1. Data longer than 16 values is cut off.
     */
    private fun frame(address: Int, command: String, data: IntArray = zeroData()): String {
        val body = buildString {
            append(byteHex(normalizeAddress(address)))
            append(command)
            data.take(DATA_LENGTH).forEach { value -> append(byteHex(value)) }
            // 数据区不足 16 字节时补零
            repeat(DATA_LENGTH - data.size.coerceAtMost(DATA_LENGTH)) { append("00") }
        }
        // The checksum is taken over the byte form of the whole body, address and command bytes
        // included, then appended as hex.
        val crc = CRC16Util.getCrc(CRC16Util.calcCrc16(SerialDataUtils.HexToByteArr(body)))
        return (body + crc).uppercase()
    }

    private fun normalizeAddress(address: Int): Int {
        return if (address in 1..8) address else DEFAULT_ADDRESS
    }

    /**
     * Only the low byte is kept, so 256 prints "00" and -1 prints "FF".
     */
    private fun byteHex(value: Int): String {
        return "%02X".format(value and 0xFF)
    }

    data class ChannelTarget(
        val address: Int,
        val motorIndex: Int
    )
}

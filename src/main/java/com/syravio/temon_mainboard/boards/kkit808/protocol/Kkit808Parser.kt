/*
 * Decodes hex-string replies from a board into typed responses and into vending status. Each entry
 * point first asks Kkit808FrameCodec to locate a frame in the raw hex and converts it to bytes
 * with SerialDataUtils. It then reads the address from byte 0 and the payload from byte 2 onward,
 * and rejects any address other than 0 or 1..5. Poll frames feed parseSpring, which maps state,
 * motor index and results onto a ComDataBean.DataStatus. The object holds no state, so calls need
 * no particular order.
 */
package com.syravio.temon_mainboard.boards.kkit808.protocol

import com.syravio.temon_mainboard.codec.SerialDataUtils
import com.syravio.temon_mainboard.core.VendCommandContext
import com.syravio.temon_mainboard.model.ComDataBean

object Kkit808Parser {
    const val STATE_IDLE = 0
    const val STATE_RUNNING = 1
    const val STATE_COMPLETE = 2
    const val OPEN_REJECTED = 1

    data class OpenResponse(
        val address: Int,
        val result: Int,
    )

    data class KeyResponse(
        val address: Int,
        val value: Int,
    )

    data class ConfigurationResponse(
        val address: Int,
        val baudRateCode: Int,
        val mode: Int,
        val lightCurtainStatus: Int,
        val runStatus: Int,
        val rawHex: String,
    ) {
        /**
         * Maps the raw code to a rate: code 2 gives 9600, code 5 gives 115200, and any other code
         * gives null.
         */
        val baudRate: Int?
            get() = when (baudRateCode) {
                2 -> 9600
                5 -> 115200
                else -> null
            }

        /**
         * True when any of the four setting bytes is nonzero, so an all-zero reply reads as
         * carrying no settings.
         */
        val hasDeviceSettings: Boolean
            get() = baudRateCode != 0 || mode != 0 || lightCurtainStatus != 0 || runStatus != 0

        /**
         * Status 1 means disabled and 2 means enabled; any other value is reported as unknown
         * (null).
         */
        val lightCurtainEnabled: Boolean?
            get() = when (lightCurtainStatus) {
                1 -> false
                2 -> true
                else -> null
            }
    }

    data class PollFrame(
        val address: Int,
        val state: Int,
        val motorIndex: Int,
        val motorResult: Int,
        val lightCurtainResult: Int?,
        val rawHex: String,
    )

    /**
     * Address 0 is accepted as a valid reply address, and matchesResponseAddress treats it as
     * matching whatever address was expected.
     */
    const val RESPONSE_ADDRESS_UNSPECIFIED = 0
    private const val DEFAULT_RESPONSE_ADDRESS = 1

    private fun isValidResponseAddress(address: Int): Boolean {
        return address == RESPONSE_ADDRESS_UNSPECIFIED || address in 1..5
    }

    fun pollFrame(hexData: String?): PollFrame? {
        val rawHex = Kkit808FrameCodec.findFrame(hexData, 3, 15, 13) ?: return null
        return pollFrameFromExact(rawHex)
    }

    /**
     * Frames that fail validation are dropped, so one bad frame does not empty the whole list.
     */
    fun pollFrames(hexData: String?): List<PollFrame> {
        return Kkit808FrameCodec.findFrames(hexData, 3, 15, 13)
            .mapNotNull { rawHex -> pollFrameFromExact(rawHex) }
            .toList()
    }

    /**
     * Only 13- or 15-byte frames pass, and byte 1 is never read. The motor index must be below 100
     * only when the state is not idle, so an idle frame may carry any index.
     */
    private fun pollFrameFromExact(rawHex: String): PollFrame? {
        val datas = SerialDataUtils.HexToByteArr(rawHex)
        if (datas.size != 13 && datas.size != 15) return null

        val address = datas[0].toInt() and 0xFF
        val state = datas[2].toInt() and 0xFF
        val motorIndex = datas[3].toInt() and 0xFF
        val motorResult = datas[4].toInt() and 0xFF
        if (!isValidResponseAddress(address) || state !in 0..2 || (state != STATE_IDLE && motorIndex !in 0 until 100)) return null
        // Only the 15-byte frame carries the light curtain result
        val lightCurtainResult = if (datas.size == 15) datas[11].toInt() and 0xFF else null

        return PollFrame(address, state, motorIndex, motorResult, lightCurtainResult, rawHex)
    }

    /**
     * Returns the result byte of the open reply, or -1 when no valid open frame is found.
     */
    fun parseOpenResult(hexData: String?): Int {
        return openResponse(hexData)?.result ?: -1
    }

    /**
     * Any result other than OPEN_REJECTED (1) counts as accepted. With a null expectedAddress the
     * address is not compared at all.
     */
    fun isAcceptedOpenResponse(hexData: String?, expectedAddress: Int? = null): Boolean {
        val response = openResponse(hexData) ?: return false
        return response.result != OPEN_REJECTED && (expectedAddress == null || matchesResponseAddress(response.address, expectedAddress))
    }

    internal fun keyResponse(hexData: String?): KeyResponse? {
        val rawHex = Kkit808FrameCodec.findFrame(hexData, 2, 5) ?: return null
        val datas = SerialDataUtils.HexToByteArr(rawHex)
        val address = datas[0].toInt() and 0xFF
        if (!isValidResponseAddress(address)) return null
        return KeyResponse(address, datas[2].toInt() and 0xFF)
    }

    internal fun openResponse(hexData: String?): OpenResponse? {
        val rawHex = Kkit808FrameCodec.findFrame(hexData, 5, 5) ?: return null
        val datas = SerialDataUtils.HexToByteArr(rawHex)
        val address = datas[0].toInt() and 0xFF
        if (!isValidResponseAddress(address)) return null
        return OpenResponse(address, datas[2].toInt() and 0xFF)
    }

    /**
     * Only the address byte is checked; any bytes after it are ignored.
     */
    internal fun isAckResponse(hexData: String?, expectedAddress: Int): Boolean {
        val rawHex = Kkit808FrameCodec.findFrame(hexData, 6, 4) ?: return false
        val address = SerialDataUtils.HexToByteArr(rawHex)[0].toInt() and 0xFF
        return isValidResponseAddress(address) && matchesResponseAddress(address, expectedAddress)
    }

    internal fun matchesResponseAddress(responseAddress: Int, expectedAddress: Int): Boolean {
        return responseAddress == RESPONSE_ADDRESS_UNSPECIFIED || responseAddress == expectedAddress
    }

    fun configurationResponse(hexData: String?): ConfigurationResponse? {
        val rawHex = Kkit808FrameCodec.findFrame(hexData, 7, 8) ?: return null
        val datas = SerialDataUtils.HexToByteArr(rawHex)
        val address = datas[0].toInt() and 0xFF
        if (!isValidResponseAddress(address)) return null
        return ConfigurationResponse(
            address = address,
            baudRateCode = datas[2].toInt() and 0xFF,
            mode = datas[3].toInt() and 0xFF,
            lightCurtainStatus = datas[4].toInt() and 0xFF,
            runStatus = datas[5].toInt() and 0xFF,
            rawHex = rawHex,
        )
    }

    /**
     * Returns null when no poll frame is found; otherwise it decodes the single frame that
     * findFrame returns.
     */
    fun parseSpring(hexData: String?, context: VendCommandContext? = null): ComDataBean.DataStatus? {
        val frame = pollFrame(hexData) ?: return null
        return parseSpring(frame, context)
    }

    internal fun parseSpring(
        poll: PollFrame,
        context: VendCommandContext? = null,
    ): ComDataBean.DataStatus {
        // A frame address of 0 falls back to the context channel's address resolved by
        // Kkit808CommandBuilder, then to 1 when there is no context or the channel does not
        // resolve.
        val addressInFrame = poll.address.takeIf { it != RESPONSE_ADDRESS_UNSPECIFIED }
        val address = addressInFrame
            ?: context?.let { Kkit808CommandBuilder.resolveChannel(it.channel)?.address }
            ?: DEFAULT_RESPONSE_ADDRESS
        // Example: address 2 with motorIndex 5 gives (2 - 1) * 100 + 5 + 1 = 106.
        return ComDataBean.DataStatus().also { status ->
            status.protocolStateCode = poll.state
            status.protocolCode = poll.motorResult
            status.protocolDetectionCode = poll.lightCurtainResult
            // Each board address covers 100 channels, numbered from 1
            status.channelNo = ((address - 1) * 100) + poll.motorIndex + 1
        }
    }
}

/*
 * Decodes hex response frames from a serial controller into address-checked values. Each parse
 * method extracts a frame with HexFrameParser, converts it with ByteConverter and reads fixed byte
 * positions. Byte 0 is always the address, and addresses outside 0..5 are rejected. The validation
 * helpers build on these parsers, and buildPollReply turns a decoded PollFrame into a DeviceInfo.
 * The object holds no state, so its methods may be called in any order.
 */
package unnamed

/**
 * Parses serial command responses. Frames are extracted by [HexFrameParser];
 * this parser decodes the protocol values from them.
 */
object ResponseParser {

    /**
     * Fallback used by buildPollReply when neither the poll frame nor the context yields an
     * address.
     */
    private const val DEFAULT_RESPONSE_ADDRESS = 1

    const val STATE_IDLE = 0
    const val STATE_RUNNING = 1
    const val STATE_COMPLETE = 2

    /** result == 1 → open rejected */
    const val OPEN_REJECTED = 1

    /** 0 = controller didn't specify address */
    const val RESPONSE_ADDRESS_UNSPECIFIED = 0

    data class PollFrame(
        val address: Int,
        val state: Int,
        val motorIndex: Int,
        val motorResult: Int,
        val lightCurtainResult: Int?,
        val rawHex: String,
    )

    data class KeyResponse(
        val address: Int,
        val value: Int,
    )

    data class OpenResponse(
        val address: Int,
        val result: Int,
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
         * All four setting bytes at zero count as no configuration; address and rawHex are not
         * considered.
         */
        fun hasConfiguration(): Boolean =
            baudRateCode != 0 || mode != 0 || lightCurtainStatus != 0 || runStatus != 0
    }

    /**
     * Returns -1 when no frame is found or its address is invalid, a value no masked byte (0..255)
     * can take.
     */
    fun parseOpenResult(hexData: String?): Int = parseOpenResponse(hexData)?.result ?: -1

    fun parseConfigurationResponse(hexData: String?): ConfigurationResponse? {
        val frame = HexFrameParser.extractFramesAsString(hexData, 7, 8) ?: return null
        val bytes = ByteConverter.toBytes(frame)
        // Bytes are masked with 0xFF so they read as 0..255 rather than as negative signed bytes.
        val address = bytes[0].toInt() and 0xFF
        if (!isValidAddress(address)) return null

        return ConfigurationResponse(
            address = address,
            baudRateCode = bytes[2].toInt() and 0xFF,
            mode = bytes[3].toInt() and 0xFF,
            lightCurtainStatus = bytes[4].toInt() and 0xFF,
            runStatus = bytes[5].toInt() and 0xFF,
            rawHex = frame,
        )
    }

    /**
     * True when the open response was not rejected and, if an address is expected,
     * its address matches.
     */
    fun isValidKeyResponse(hexData: String?, expectedAddress: Int?): Boolean {
        // Decodes with the open-response layout, so rejection means the result byte equals
        // OPEN_REJECTED; a null expectedAddress skips the address check.
        val response = parseOpenResponse(hexData) ?: return false
        return response.result != OPEN_REJECTED &&
            (expectedAddress == null || isAddressMatch(response.address, expectedAddress))
    }

    /**
     * Accepted open response requires a matching or unspecified frame address.
     */
    fun isValidOpenResponse(hexData: String?, expectedAddress: Int): Boolean {
        // Only the address byte is checked here; the result byte is not read, so a rejected result
        // still passes.
        val frame = HexFrameParser.extractFramesAsString(hexData, 6, 4) ?: return false
        val bytes = ByteConverter.toBytes(frame)
        val address = bytes[0].toInt() and 0xFF
        return isValidAddress(address) && isAddressMatch(address, expectedAddress)
    }

    /**
     * Accepts 0 (unspecified) and 1..5, that is, any value in 0..5.
     */
    fun isValidAddress(address: Int): Boolean = address == 0 || address in 1..5

    fun parseKeyResponse(hexData: String?): KeyResponse? {
        val frame = HexFrameParser.extractFramesAsString(hexData, 2, 5) ?: return null
        val bytes = ByteConverter.toBytes(frame)
        val address = bytes[0].toInt() and 0xFF
        if (!isValidAddress(address)) return null

        return KeyResponse(
            address = address,
            value = bytes[2].toInt() and 0xFF,
        )
    }

    /**
     * Responses carrying an *unspecified* address (0) always match.
     */
    fun isAddressMatch(responseAddress: Int, expectedAddress: Int): Boolean =
        responseAddress == RESPONSE_ADDRESS_UNSPECIFIED || responseAddress == expectedAddress

    fun parseOpenResponse(hexData: String?): OpenResponse? {
        val frame = HexFrameParser.extractFramesAsString(hexData, 5, 5) ?: return null
        val bytes = ByteConverter.toBytes(frame)
        val address = bytes[0].toInt() and 0xFF
        if (!isValidAddress(address)) return null

        // Result is byte 2; byte 1 is never read by any parser in this object.
        return OpenResponse(
            address = address,
            result = bytes[2].toInt() and 0xFF,
        )
    }

    /**
     * Extracts a poll frame from [hexData] and decodes it with [parsePollFrameBytes].
     */
    fun parsePollFrame(hexData: String?): PollFrame? {
        val frame = HexFrameParser.extractFramesAsString(
            hexData,
            3,
            15,
            13,
        ) ?: return null
        return parsePollFrameBytes(frame)
    }

    /**
     * Accepts 13- or 15-byte frames; only the 15-byte form carries the light curtain
     * result (byte 11).
     */
    fun parsePollFrameBytes(frame: String): PollFrame? {
        val bytes = ByteConverter.toBytes(frame)
        // This length check guards the read of byte 11; byte 4 exists in both sizes.
        if (bytes.size != 13 && bytes.size != 15) return null

        val address = bytes[0].toInt() and 0xFF
        val state = bytes[2].toInt() and 0xFF
        val motorIndex = bytes[3].toInt() and 0xFF
        if (!isValidAddress(address)) return null
        // State must be one of STATE_IDLE, STATE_RUNNING or STATE_COMPLETE.
        if (state !in 0..2) return null
        // Motor index is range-checked only when not idle, so an idle frame passes with any index
        // byte.
        if (state != 0 && motorIndex !in 0..99) return null

        return PollFrame(
            address = address,
            state = state,
            motorIndex = motorIndex,
            motorResult = bytes[4].toInt() and 0xFF,
            lightCurtainResult = bytes.takeIf { it.size == 15 }?.get(11)?.toInt()?.and(0xFF),
            rawHex = frame,
        )
    }

    /**
     * Builds a poll reply for the polled controller by resolving the address from:
     *   1. non-zero poll frame address
     *   2. channel parsed from the context frame
     *   3. [DEFAULT_RESPONSE_ADDRESS]
     */
    fun buildPollReply(poll: PollFrame, context: DecodeContext?): DeviceInfo {
        // Example: poll address 0 with a null context falls through to 1, while poll address 3 is
        // used as is.
        val address = poll.address.takeUnless { it == RESPONSE_ADDRESS_UNSPECIFIED }
            ?: context?.let { ControllerFrameCodec.parseChannel(it.frame)?.address }
            ?: DEFAULT_RESPONSE_ADDRESS

        return DeviceInfo().apply {
            protocolStateCode = poll.state
            protocolCode = poll.motorResult
            protocolDetectionCode = poll.lightCurtainResult
            // Flattens the address and zero-based motor index into one number: address 2, index 5
            // gives (2-1)*100+5+1 = 106; address 1, index 0 gives 1.
            channelNo = (address - 1) * 100 +
                poll.motorIndex +
                1
        }
    }

}

/*
 * Builds and rewrites hex command frames for one FujiProtocol variant and leaves the encoding and
 * parsing to FrameCodec. The query methods each pick a command from the variant and add a session
 * id. vend and selectChannel share buildVendFrame, which checks its inputs and lays out a 38-byte
 * payload. Methods that return String? give null on bad input; the non-null methods throw through
 * requireFrame when FrameCodec returns null.
 */
package unnamed

class VmcCommands(private val variant: FujiProtocol) {
    fun getSoftwareVersion(sessionId: Int): String =
        requireFrame(FrameCodec.buildFrame(variant.ack, sessionId))

    fun queryInfo(type: Int, sessionId: Int = DEFAULT_SESSION_ID): String? =
        FrameCodec.buildFrame(variant.infoCommand, sessionId, intArrayOf(type))

    fun queryNonCashPrices(type: Int, sessionId: Int = DEFAULT_SESSION_ID): String? =
        FrameCodec.buildFrame(variant.statusCommand, sessionId, intArrayOf(type))

    fun getVmcVersion(sessionId: Int): String =
        requireFrame(FrameCodec.buildFrame(variant.nak, sessionId))

    fun vend(
        channel: String,
        price: Int = DEFAULT_PRICE,
        payType: Int = DEFAULT_PAY_TYPE,
        sessionId: Int = DEFAULT_SESSION_ID,
    ): String? = buildVendFrame(CONTROL_METHOD_CHANNEL, channel, price, payType, sessionId)

    /**
     * This differs from vend only in the mode byte, which is 1 here and 2 in vend.
     */
    fun selectChannel(
        channel: String,
        price: Int = DEFAULT_PRICE,
        payType: Int = DEFAULT_PAY_TYPE,
        sessionId: Int = DEFAULT_SESSION_ID,
    ): String? = buildVendFrame(1, channel, price, payType, sessionId)

    /**
     * requireNotNull throws IllegalArgumentException when the frame is null.
     */
    private fun requireFrame(frame: String?): String = requireNotNull(frame)

    /**
     * The payload is 104 bytes: a 1 followed by 103 zeros.
     */
    fun getSystemStatus(sessionId: Int): String =
        requireFrame(FrameCodec.buildFrame(variant.updateCommand, sessionId, intArrayOf(1) + IntArray(103)))

    /**
     * Returns the first data byte only for a parsed vend-command frame; any other command, an
     * unparseable frame or empty data gives null.
     */
    fun parseResultCode(hexData: String?): Int? =
        FrameCodec.parseFrame(hexData)
            ?.takeIf { it.command == variant.vendCommand }
            ?.data
            ?.firstOrNull()

    private fun buildVendFrame(
        mode: Int,
        channel: String,
        price: Int,
        payType: Int,
        sessionId: Int,
    ): String? {
        val channelNumber = channel.trim().toIntOrNull()
        // "0", "151" and non-numeric text all return null; surrounding spaces are allowed.
        if (channelNumber == null || channelNumber !in 1..MAX_CHANNELS) {
            return null
        }

        val wordRange = WORD_RANGE
        val byteRange = BYTE_RANGE
        // Price must fit in 16 bits, while payType and sessionId must each fit in one byte.
        if (
            price !in wordRange ||
            payType !in byteRange ||
            sessionId !in byteRange
        ) {
            return null
        }

        // Payload: mode, method, pay type, channel, then the price as a big-endian word at offset 6.
        val data = IntArray(VEND_DATA_BYTES)
        data[0] = mode
        data[1] = VEND_METHOD
        data[2] = payType
        data[3] = channelNumber
        // A price of 300 gives data[6] = 1 and data[7] = 44; bytes 4 and 5 and bytes 8 through 37
        // stay zero.
        data[6] = price ushr 8
        data[7] = price and 0xFF

        return FrameCodec.buildFrame(variant.vendCommand, sessionId, data)
    }

    /**
     * Re-encodes a parsed frame's command and data under a new session id; the result is null if
     * the id is above 255 or the input does not parse.
     */
    fun buildResponse(hexData: String?, sessionId: Int): String? {
        if (sessionId !in BYTE_RANGE) {
            return null
        }
        return FrameCodec.parseFrame(hexData)?.let { frame ->
            FrameCodec.buildFrame(frame.command, sessionId, frame.data)
        }
    }

    fun changeMode(
        hexData: String?,
        mode: Int,
        sessionId: Int? = null,
    ): String? {
        // Only CHECK_MODE (1) and VEND_MODE (2) are accepted.
        if (mode !in setOf(CHECK_MODE, VEND_MODE)) {
            return null
        }

        val frame = FrameCodec.parseFrame(hexData) ?: return null
        // Only 38-byte vend frames can be rewritten, so writing index 0 always stays within
        // bounds.
        if (frame.command != variant.vendCommand || frame.data.size != VEND_DATA_BYTES) {
            return null
        }

        // The change is made on a copy, so the parsed frame's data is left untouched.
        val payload = frame.data.copyOf()
        payload[0] = mode
        // A null sessionId keeps the frame's own session; unlike buildResponse, a given sessionId
        // is not range-checked here.
        return FrameCodec.buildFrame(frame.command, sessionId ?: frame.sessionId, payload)
    }

    companion object {
        private const val CONTROL_TYPE_SELECT_CHANNEL = 6

        const val INFO_TYPE_CASH_PRICES = 5
        const val INFO_TYPE_NON_CASH_PRICES = 6
        const val INFO_TYPE_VMC_VERSION = 29
        const val INFO_TYPE_SOFTWARE_VERSION = 10

        private const val CONTROL_TYPE_RETURN_COINS = 2
        private const val CONFIG_TYPE_CASH_PRICE = 3
        private const val CONFIG_TYPE_CARD_PRICE = 4

        const val STATUS_TYPE_SYSTEM = 1
        const val STATUS_TYPE_ERRORS = 2
        const val STATUS_TYPE_INVENTORY = 3
        const val STATUS_TYPE_BALANCE = 4
        const val STATUS_TYPE_TEMPERATURE = 5
        const val STATUS_TYPE_SALE_STATE = 6

        private const val CONTROL_METHOD_CHANNEL = 2
        const val VEND_MODE = 2
        const val CHECK_MODE = 1
        private const val VEND_METHOD = 2
        const val DEFAULT_PAY_TYPE = 0x31
        const val DEFAULT_PRICE = 10
        const val DEFAULT_SESSION_ID = 1

        const val MAX_CHANNELS = 150
        private const val VEND_DATA_BYTES = 38

        private val WORD_RANGE = 0..0xFFFF
        private val BYTE_RANGE = 0..0xFF
    }
}

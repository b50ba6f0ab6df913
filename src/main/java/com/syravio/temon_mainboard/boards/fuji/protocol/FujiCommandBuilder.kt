/*
 * Builds hex frame strings for one protocol variant through FujiFrameCodec by filling
 * command-specific data bytes. Builders that take values check the channel, price, pay type and
 * session ranges, and return null when any is out of range. ack, nak, poll, returnCoins and
 * updateInitResponse throw instead of returning null. The with* helpers parse an existing frame,
 * change a single field and frame it again.
 */
package com.syravio.temon_mainboard.boards.fuji.protocol

internal class FujiCommandBuilder(
    val variant: FujiProtocolVariant,
) {
    fun ack(sessionId: Int = DEFAULT_SESSION_ID): String = requireFrame(FujiFrameCodec.frame(variant.ack, sessionId))

    fun nak(sessionId: Int = DEFAULT_SESSION_ID): String = requireFrame(FujiFrameCodec.frame(variant.nak, sessionId))

    fun poll(sessionId: Int = DEFAULT_SESSION_ID): String = requireFrame(FujiFrameCodec.frame(variant.poll, sessionId))

    /**
     * channel is text, so " 12 " is accepted after trimming, while "A1" gives null.
     */
    fun queryChannel(
        channel: String,
        price: Int,
        payType: Int = DEFAULT_PAY_TYPE,
        sessionId: Int = DEFAULT_SESSION_ID,
    ): String? = vendOrQuery(CHECK_MODE, channel, price, payType, sessionId)

    fun openChannel(
        channel: String,
        price: Int,
        payType: Int = DEFAULT_PAY_TYPE,
        sessionId: Int = DEFAULT_SESSION_ID,
    ): String? = vendOrQuery(VEND_MODE, channel, price, payType, sessionId)

    fun selectChannel(
        channel: Int,
        spid: Int = 0,
        sessionId: Int = DEFAULT_SESSION_ID,
    ): String? {
        // Channel may be any byte here, which is wider than the 1..MAX_CHANNELS allowed for vend
        // and query.
        if (channel !in BYTE_RANGE) return null
        if (spid !in WORD_RANGE) return null
        // spid is split into a high and a low byte, so 300 becomes 1, 44.
        return FujiFrameCodec.frame(
            variant.controlCommand,
            sessionId,
            intArrayOf(CONTROL_TYPE_SELECT_CHANNEL, CONTROL_METHOD_CHANNEL, channel, spid shr 8, spid and 0xFF),
        )
    }

    fun channelPrices(
        prices: List<Int>,
        cardPrices: Boolean,
        sessionId: Int = DEFAULT_SESSION_ID,
    ): String? {
        if (prices.size !in 1..MAX_CHANNELS) return null
        if (prices.any { it !in WORD_RANGE }) return null
        // Two header bytes come first, then two bytes per price, so three prices give 8 bytes and
        // 258 becomes 1, 2.
        val data = IntArray(prices.size * 2 + 2)
        data[0] = if (cardPrices) CONFIG_TYPE_CARD_PRICE else CONFIG_TYPE_CASH_PRICE
        // The count always fits in one byte because the size is capped at MAX_CHANNELS.
        data[1] = prices.size
        prices.forEachIndexed { index, price ->
            data[2 + index * 2] = price shr 8
            data[3 + index * 2] = price and 0xFF
        }
        return FujiFrameCodec.frame(variant.configCommand, sessionId, data)
    }

    fun returnCoins(sessionId: Int = DEFAULT_SESSION_ID): String =
        requireFrame(
            FujiFrameCodec.frame(
                variant.controlCommand,
                sessionId,
                intArrayOf(CONTROL_TYPE_RETURN_COINS),
            )
        )

    /**
     * type has no range check here and is passed to the codec as given.
     */
    fun getInfo(type: Int, sessionId: Int = DEFAULT_SESSION_ID): String? =
        FujiFrameCodec.frame(variant.infoCommand, sessionId, intArrayOf(type))

    fun getStatus(type: Int, sessionId: Int = DEFAULT_SESSION_ID): String? =
        FujiFrameCodec.frame(variant.statusCommand, sessionId, intArrayOf(type))

    fun updateInitResponse(sessionId: Int = DEFAULT_SESSION_ID): String =
        requireFrame(FujiFrameCodec.frame(variant.updateCommand, sessionId, intArrayOf(1) + IntArray(103)))

    fun withVendMode(hexData: String?, mode: Int, sessionId: Int? = null): String? {
        // Only CHECK_MODE (1) and VEND_MODE (2) are accepted.
        if (mode !in setOf(CHECK_MODE, VEND_MODE)) return null
        val frame = FujiFrameCodec.parse(hexData) ?: return null
        // Frames of other commands, or vend frames whose data length is not 38 bytes, give null.
        if (frame.command != variant.vendCommand || frame.data.size != VEND_DATA_BYTES) return null
        // copyOf leaves the parsed array untouched, and a null sessionId keeps the frame's own
        // session id.
        val data = frame.data.copyOf().also { it[0] = mode }
        return FujiFrameCodec.frame(frame.command, sessionId ?: frame.sessionId, data)
    }

    fun vendMode(hexData: String?): Int? {
        val frame = FujiFrameCodec.parse(hexData) ?: return null
        // Returns null for non-vend commands and for empty data.
        return frame.data.firstOrNull().takeIf { frame.command == variant.vendCommand }
    }

    fun withSessionId(hexData: String?, sessionId: Int): String? {
        // The range is checked before parsing, and the command and data are carried over
        // unchanged.
        if (sessionId !in BYTE_RANGE) return null
        val frame = FujiFrameCodec.parse(hexData) ?: return null
        return FujiFrameCodec.frame(frame.command, sessionId, frame.data)
    }

    /**
     * requireNotNull throws IllegalArgumentException when the codec returns null.
     */
    private fun requireFrame(frame: String?): String = requireNotNull(frame)

    private fun vendOrQuery(
        mode: Int,
        channel: String,
        price: Int,
        payType: Int,
        sessionId: Int,
    ): String? {
        val channelNumber = channel.trim().toIntOrNull() ?: return null
        // Channel 0 and channel 151 both give null.
        if (channelNumber !in 1..MAX_CHANNELS) return null
        if (price !in WORD_RANGE) return null
        if (payType !in BYTE_RANGE) return null
        if (sessionId !in BYTE_RANGE) return null
        // Layout: mode, method, pay type, channel, then the price as a big-endian word at bytes 6..7
        val data = IntArray(VEND_DATA_BYTES)
        data[0] = mode
        data[1] = VEND_METHOD
        data[2] = payType
        data[3] = channelNumber
        // Bytes 4, 5 and 8..37 stay zero; for example, price 300 puts 1 at byte 6 and 44 at byte
        // 7.
        data[6] = price shr 8
        data[7] = price and 0xFF
        return FujiFrameCodec.frame(variant.vendCommand, sessionId, data)
    }

    companion object {
        const val CHECK_MODE = 1
        const val CONFIG_TYPE_CARD_PRICE = 4
        const val CONFIG_TYPE_CASH_PRICE = 3
        private const val CONTROL_METHOD_CHANNEL = 2
        private const val CONTROL_TYPE_RETURN_COINS = 2
        private const val CONTROL_TYPE_SELECT_CHANNEL = 6
        const val DEFAULT_PAY_TYPE = 49
        const val DEFAULT_SESSION_ID = 1
        const val INFO_TYPE_CASH_PRICES = 5
        const val INFO_TYPE_NON_CASH_PRICES = 6
        const val INFO_TYPE_SOFTWARE_VERSION = 10
        const val INFO_TYPE_VMC_VERSION = 29
        const val MAX_CHANNELS = 150
        const val STATUS_TYPE_BALANCE = 4
        const val STATUS_TYPE_ERRORS = 2
        const val STATUS_TYPE_INVENTORY = 3
        const val STATUS_TYPE_SALE_STATE = 6
        const val STATUS_TYPE_SYSTEM = 1
        const val STATUS_TYPE_TEMPERATURE = 5
        /**
         * Both vendOrQuery's array and withVendMode's length check depend on this size.
         */
        private const val VEND_DATA_BYTES = 38
        private const val VEND_METHOD = 2
        const val VEND_MODE = 2
        private val BYTE_RANGE = 0..255
        private val WORD_RANGE = 0..65535
    }
}

/*
 * Builds and parses the hex-string frames exchanged with the EasyTouch controller. Each builder
 * packs range-checked fields behind a command prefix such as 7603 and appends a one-byte additive
 * checksum through withChecksum, returning null rather than clamping any field that is out of
 * range. Global channel numbers are split into a box counted from box 11 and a channel from 1 to
 * 48. observedBoxes, indexed by logical box minus 11, substitutes hardware box numbers. The
 * vend-frame readers all share normalizeFrame and hasValidChecksum, so spacing and letter case in
 * incoming frames do not matter.
 */
package com.syravio.temon_mainboard.boards.easy_touch.protocol

import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig

internal object EasyTouchCommandBuilder {
    private const val HOST_ADDRESS = "76"
    private const val SYSTEM_CONFIG_FLAGS = 0x14
    /**
     * A vend frame is 23 bytes: the 7603 prefix, box, vend type and channel, a 3-byte price, pay
     * type, a 6-digit order number, ten zero bytes and the checksum.
     */
    private const val VEND_FRAME_HEX_LENGTH = 46
    private const val DEFAULT_VEND_TYPE = 1

    /**
     * This is the logical number of the first box: global channels 1..48 fall in box 11, and index
     * 0 of observedBoxes stands for box 11.
     */
    const val DEFAULT_BOX = 11
    const val DEFAULT_MAX_BOXES = 6
    const val CHANNELS_PER_BOX = 48

    data class VendTarget(
        val box: Int,
        val channel: Int,
    )

    /**
     * Appends only the checksum; the body itself is not validated.
     */
    fun frame(body: String): String {
        return withChecksum(body)
    }

    fun restartController(): String {
        return withChecksum("760700")
    }

    fun setTime(
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minute: Int,
        second: Int,
    ): String? {
        if (year !in 2000..2099 ||
            month !in 1..12 ||
            day !in 1..31 ||
            hour !in 0..23 ||
            minute !in 0..59 ||
            second !in 0..59
        ) {
            return null
        }
        // The date fields are written as decimal digits, not hex, so 2024-03-05 14:07:09 becomes
        // 20240305140709.
        val date = "%04d%02d%02d%02d%02d%02d".format(year, month, day, hour, minute, second)
        return withChecksum("7602$date")
    }

    fun setChannelInfo(
        box: Int,
        channel: Int,
        goodsId: Int,
        price: Int,
        status: Int = 0,
    ): String? {
        if (box !in 1..255 ||
            channel !in 1..CHANNELS_PER_BOX ||
            goodsId !in 0..255 ||
            price !in 0..65_535 ||
            status !in 0..1
        ) {
            return null
        }
        // The price takes two hex bytes, high byte first, so a price of 350 is written as 015E.
        return withChecksum(
            "7604" +
                byteHex(box) +
                byteHex(channel) +
                byteHex(goodsId) +
                twoByteHex(price) +
                byteHex(status) +
                "00",
        )
    }

    fun setChannelInventory(
        channel: String,
        quantity: Int,
        box: Int = DEFAULT_BOX,
    ): String? {
        // The channel text is trimmed and parsed as decimal; non-numeric text gives null.
        val channelNumber = channel.trim().toIntOrNull() ?: return null
        if (channelNumber !in 1..CHANNELS_PER_BOX ||
            quantity !in 0..255 ||
            box !in 1..255
        ) {
            return null
        }
        return withChecksum("7605" + byteHex(box) + byteHex(channelNumber) + byteHex(quantity) + "0000")
    }

    fun setGlobalChannelInventory(
        channel: String,
        quantity: Int,
        observedBoxes: List<Int>,
    ): String? {
        val target = vendTarget(channel) ?: return null
        // Example: global channel 60 maps to logical box 12, channel 12, and observedBoxes [1, 3]
        // turns that into box 3. A list too short for the index keeps the logical box.
        val box = observedBoxes.getOrNull(target.box - DEFAULT_BOX) ?: target.box
        return setChannelInventory(target.channel.toString(), quantity, box)
    }

    fun openChannel(
        channel: String,
        price: Int = 0,
        payType: Int = 0,
        orderNumber: Int = 0,
        box: Int = DEFAULT_BOX,
        vendType: Int = DEFAULT_VEND_TYPE,
    ): String? {
        val channelNumber = channel.trim().toIntOrNull() ?: return null
        // The price must fit in three bytes, and the order number must fit in six decimal digits.
        if (channelNumber !in 1..CHANNELS_PER_BOX ||
            box !in 1..255 ||
            vendType !in 0..255 ||
            price !in 0..16_777_215 ||
            payType !in 0..255 ||
            orderNumber !in 0..999_999
        ) {
            return null
        }
        return withChecksum(
            "7603" +
                byteHex(box) +
                byteHex(vendType) +
                byteHex(channelNumber) +
                threeByteHex(price) +
                byteHex(payType) +
                "%06d".format(orderNumber) +
                "00000000000000000000",
        )
    }

    fun openGlobalChannel(
        channel: String,
        price: Int = 0,
        payType: Int = 0,
        orderNumber: Int = 0,
        baseBox: Int = DEFAULT_BOX,
        vendType: Int = DEFAULT_VEND_TYPE,
    ): String? {
        // With baseBox 11, global channel 49 becomes box 12, channel 1.
        val target = vendTarget(channel, baseBox) ?: return null
        return openChannel(
            channel = target.channel.toString(),
            price = price,
            payType = payType,
            orderNumber = orderNumber,
            box = target.box,
            vendType = vendType,
        )
    }

    fun remapVendBox(
        frame: String,
        observedBoxes: List<Int>,
    ): String {
        // On every rejection path the caller's original string comes back untouched, not the
        // normalized copy.
        val normalized = normalizeFrame(frame) ?: return frame
        if (observedBoxes.isEmpty() ||
            normalized.length != VEND_FRAME_HEX_LENGTH ||
            !normalized.startsWith("7603") ||
            !hasValidChecksum(normalized)
        ) {
            return frame
        }
        // Hex characters 4..6 hold the box byte of the vend frame.
        val logicalBox = normalized.substring(4, 6).toIntOrNull(16) ?: return frame
        val hardwareBox = observedBoxes.getOrNull(logicalBox - DEFAULT_BOX) ?: return frame
        if (hardwareBox !in 1..255 || hardwareBox == logicalBox) {
            return frame
        }
        // The old checksum is dropped before the box byte is replaced, and withChecksum then
        // recomputes it over the new body.
        val body =
            normalized.dropLast(2).replaceRange(
                startIndex = 4,
                endIndex = 6,
                replacement = byteHex(hardwareBox),
            )
        return withChecksum(body)
    }

    fun observedVendBox(
        frame: String,
        observedBoxes: List<Int>,
    ): Int? {
        val normalized = normalizeFrame(frame) ?: return null
        if (normalized.length != VEND_FRAME_HEX_LENGTH ||
            !normalized.startsWith("7603") ||
            !hasValidChecksum(normalized)
        ) {
            return null
        }
        val logicalBox = normalized.substring(4, 6).toIntOrNull(16) ?: return null
        // Returns null when the logical box has no entry in observedBoxes, for example a box below
        // 11.
        return observedBoxes.getOrNull(logicalBox - DEFAULT_BOX)
    }

    fun readyVendFrame(
        frame: String,
        observedBoxes: List<Int>,
        channelInfoBoxes: List<Int>,
    ): String? {
        val hardwareBox = observedVendBox(frame, observedBoxes) ?: return null
        // The frame counts as ready only if its hardware box is listed in channelInfoBoxes;
        // otherwise the result is null.
        if (!channelInfoBoxes.contains(hardwareBox)) return null
        return remapVendBox(frame, observedBoxes)
    }

    fun globalChannelFromVendFrame(frame: String?): Int? {
        val normalized = normalizeFrame(frame) ?: return null
        if (normalized.length != VEND_FRAME_HEX_LENGTH ||
            !normalized.startsWith("7603") ||
            !hasValidChecksum(normalized)
        ) {
            return null
        }
        val box = normalized.substring(4, 6).toIntOrNull(16) ?: return null
        // The channel is read at characters 8..10; characters 6..8 hold the vend type. Example:
        // box 0C and channel 05 give (12 - 11) * 48 + 5 = 53.
        val channel = normalized.substring(8, 10).toIntOrNull(16) ?: return null
        if (box < DEFAULT_BOX || channel !in 1..CHANNELS_PER_BOX) return null
        return (box - DEFAULT_BOX) * CHANNELS_PER_BOX + channel
    }

    fun vendOrderNumber(frame: String?): String? {
        val normalized = normalizeFrame(frame) ?: return null
        if (normalized.length != VEND_FRAME_HEX_LENGTH ||
            !normalized.startsWith("7603") ||
            !hasValidChecksum(normalized)
        ) {
            return null
        }
        // Characters 10..16 hold the price and 16..18 the pay type, so 18..24 are the six
        // order-number digits.
        return normalized.substring(18, 24)
    }

    fun vendTarget(
        channel: String,
        baseBox: Int = DEFAULT_BOX,
    ): VendTarget? {
        val globalChannel = channel.trim().toIntOrNull() ?: return null
        // Global channels run from 1 to 48 * 6 = 288.
        if (globalChannel !in 1..CHANNELS_PER_BOX * DEFAULT_MAX_BOXES ||
            baseBox !in 1..255
        ) {
            return null
        }
        val zeroBased = globalChannel - 1
        // Example: global channel 97 with baseBox 11 gives zeroBased 96, so box 13, channel 1.
        val box = baseBox + zeroBased / CHANNELS_PER_BOX
        // A baseBox near 255 plus the box offset can pass 255, so the result is checked again.
        if (box !in 1..255) return null
        return VendTarget(
            box = box,
            channel = zeroBased % CHANNELS_PER_BOX + 1,
        )
    }

    fun systemConfig(config: EasyTouchEnvironmentConfig.Cabinet): String? {
        val safeConfig = config.sanitized()
        if (safeConfig.cabinetType !in EasyTouchEnvironmentConfig.CABINET_TYPE_ORDER) {
            return null
        }
        // The light schedule is sent only when lightMode is 0; the energy schedule is sent only
        // when energyEnabled is set.
        return withChecksum(
            "7606" +
                byteHex(safeConfig.cabinetType) +
                byteHex(SYSTEM_CONFIG_FLAGS) +
                byteHex(safeConfig.lightMode) +
                scheduleHex(
                    enabled = safeConfig.lightMode == 0,
                    startMinute = safeConfig.lightStartMinute,
                    endMinute = safeConfig.lightEndMinute,
                ) +
                byteHex(safeConfig.leftMode) +
                byteHex(safeConfig.rightMode) +
                scheduleHex(
                    enabled = safeConfig.energyEnabled,
                    startMinute = safeConfig.energyStartMinute,
                    endMinute = safeConfig.energyEndMinute,
                ) +
                byteHex(safeConfig.coolingTarget) +
                byteHex(safeConfig.heatingTarget),
        )
    }

    fun ack(address: String = HOST_ADDRESS): String {
        // An ack is the address byte followed by 00, a nak the address byte followed by 15.
        return withChecksum(normalizeAddress(address) + "00")
    }

    fun nak(address: String = HOST_ADDRESS): String {
        return withChecksum(normalizeAddress(address) + "15")
    }

    // Sum of all hex byte pairs, truncated to one byte; empty when a byte pair is incomplete.
    fun checksum(body: String): String {
        var sum = 0
        // Example: 7607 00 sums to 0x76 + 0x07 + 0x00 = 0x7D. Sums above 0xFF keep only their low
        // byte through byteHex. A non-hex pair makes toInt throw NumberFormatException.
        val bytes = body.replace("\\s".toRegex(), "").uppercase()
        for (index in bytes.indices step 2) {
            if (index + 2 > bytes.length) {
                return ""
            }
            sum += bytes.substring(index, index + 2).toInt(16)
        }
        return byteHex(sum)
    }

    fun hasValidChecksum(hexData: String?): Boolean {
        val normalized = normalizeFrame(hexData) ?: return false
        // The last two characters are compared as uppercase text against the checksum of
        // everything before them.
        return checksum(normalized.dropLast(2)) == normalized.takeLast(2)
    }

    fun normalizeFrame(hexData: String?): String? {
        val normalized = hexData?.replace("\\s".toRegex(), "")?.uppercase().orEmpty()
        // Anything shorter than three bytes, or with an odd number of hex characters, is rejected
        // as null.
        if (normalized.length < 6 || normalized.length % 2 != 0) {
            return null
        }
        return normalized
    }

    private fun scheduleHex(
        enabled: Boolean,
        startMinute: Int,
        endMinute: Int,
    ): String {
        // A window whose end is not after its start, such as one crossing midnight, is sent as
        // zeros.
        return if (enabled && endMinute > startMinute) {
            minuteHex(startMinute) + minuteHex(endMinute)
        } else {
            "00000000"
        }
    }

    private fun minuteHex(minuteOfDay: Int): String {
        // The minute of day is clamped to MINUTE_RANGE and written as decimal hours and minutes,
        // so 450 becomes 0730.
        val safeMinute = minuteOfDay.coerceIn(EasyTouchEnvironmentConfig.MINUTE_RANGE)
        val hour = safeMinute / 60
        val minute = safeMinute % 60
        return "%02d%02d".format(hour, minute)
    }

    private fun normalizeAddress(address: String): String {
        // The address is parsed as hex, with an optional 0x prefix; text that cannot be parsed
        // falls back to 0x76.
        val value = address.trim().removePrefix("0x").removePrefix("0X").toIntOrNull(16)
        return byteHex(value ?: HOST_ADDRESS.toInt(16))
    }

    private fun byteHex(value: Int): String {
        return "%02X".format(value and 0xFF)
    }

    private fun twoByteHex(value: Int): String {
        return "%04X".format(value and 0xFFFF)
    }

    private fun threeByteHex(value: Int): String {
        return "%06X".format(value and 0xFFFFFF)
    }

    private fun withChecksum(body: String): String {
        // Uppercasing keeps the body and checksum in the same case that hasValidChecksum expects;
        // whitespace in the body is kept, although checksum ignores it.
        val normalized = body.uppercase()
        return normalized + checksum(normalized)
    }
}

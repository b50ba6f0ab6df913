/*
 * Builds and parses the hex-string frames of a vend protocol, each made of an address byte, a
 * command byte, payload bytes and a trailing one-byte additive checksum. Builders validate every
 * input, return null on any out-of-range value and finish through appendChecksum. Parsers pass
 * input through normalizeHex, then check the exact length, the 7603 prefix and the checksum before
 * reading fixed offsets. Global channels 1–288 map to a box and a 1–48 slot counted from a base
 * box. An observed-box list, indexed by a box's distance from box 11, remaps the box when vend or
 * quantity frames are rewritten.
 */
package unnamed

/**
 * 出货帧的构建与解析工具。
 *
 * ## 出货帧结构（46 个十六进制字符）
 *   76 03 BB TT CC PPPPPP YY NNNNNN 00000000000000000000 XX
 *   地址 命令 铁盒 出货类型 货道 价格(3B) 支付方式 订单号(6 位十进制) 填充 校验
 */
object VendFrameCodec {

    // -----------------------------------------------------------------------
    // 常量
    // -----------------------------------------------------------------------

    /** 到货帧默认起始铁盒数据。 */
    const val DEFAULT_BOX = 11
    /* 每个铁盒的货道数。 */
    const val CHANNELS_PER_BOX = 48
    /* 到货帧的默认铁盒数。 */
    const val DEFAULT_MAX_BOXES = 6

    /**
     * Address byte that starts every built frame; parsers also require it, followed by command 03,
     * before treating input as a vend frame.
     */
    private const val HOST_ADDRESS = "76"
    /**
     * Hex-character length of a complete vend frame: 22 body bytes plus the checksum byte.
     */
    private const val VEND_FRAME_HEX_LENGTH = 46
    private const val DEFAULT_VEND_TYPE = 1
    /**
     * Written unchanged as the fourth byte of every system configuration frame.
     */
    private const val SYSTEM_CONFIG_FLAGS = 0x14

    // -----------------------------------------------------------------------
    // 出货帧解析
    // -----------------------------------------------------------------------

    /** 铁盒号与盒内货道号。 */
    data class VendTarget(val box: Int, val channel: Int)

    /**
     * 将正文转为大写并追加累加和校验码。
     */
    fun appendChecksum(body: String): String =
        body.uppercase() + computeChecksum(body)

    /**
     * 构建地址帧：地址字节 + 00 + 校验码。
     *
     * @param address 十六进制地址，无法解析时使用 76
     */
    fun encodeAddress(address: String = HOST_ADDRESS): String {
        val addrHex = addressToHex(address)
        /**
         * With the default address this gives body 7600 and checksum 0x76 + 0x00 = 76, so the
         * frame is 760076.
         */
        return appendChecksum(addrHex + "00")
    }

    /**
     * Keeps only the low 8 bits before formatting, so an out-of-range value wraps instead of
     * widening the frame; for example, 300 becomes 2C.
     */
    fun toHexByte(value: Int): String =
        "%02X".format(value and 0xFF)

    /**
     * 计算帧正文的校验结果.
     *
     * 采用累加和的低 8 位，结果为两位大写 HEX；正文长度为奇数时返回空串。
     */
    fun computeChecksum(body: String): String {
        val clean = body.replace("\\s".toRegex(), "").uppercase()
        var sum = 0
        for (i in clean.indices step 2) {
            // This triggers only on the last pass when the length is odd, so a half byte yields an
            // empty checksum, and appendChecksum then appends nothing.
            if (i + 2 > clean.length) return ""
            sum += clean.substring(i, i + 2).toInt(16)
        }
        // Every byte is summed and only the low 8 bits are kept; for 76 03 0C 01 01 the sum 135
        // gives 87, and an empty body gives 00.
        return toHexByte(sum and 0xFF)
    }

    fun finishFrame(body: String): String = appendChecksum(body)

    fun isValidChecksum(hexData: String?): Boolean {
        val clean = normalizeHex(hexData) ?: return false
        // normalizeHex guarantees at least six characters of even length, so the body keeps at
        // least two bytes and the last two characters are the checksum.
        val body = clean.dropLast(2)
        val checksum = clean.takeLast(2)
        return computeChecksum(body) == checksum
    }

    // -----------------------------------------------------------------------
    // 帧查询
    // -----------------------------------------------------------------------

    /**
     * 把从 1 开始的全局货道号换算为铁盒号和盒内货道号。
     *
     * 公式  box = baseBox + (index - 1) / CHANNELS_PER_BOX
     *       channel = (index - 1) % CHANNELS_PER_BOX + 1
     *
     * @param channel 全局货道号（1–288）
     * @param baseBox 起始铁盒号；默认为 11
     * @return 换算结果，无效时返回 null
     */
    fun resolveTarget(channel: String, baseBox: Int = DEFAULT_BOX): VendTarget? {
        val index = channel.trim().toIntOrNull() ?: return null
        // The upper bound is 6 boxes × 48 channels = 288, and the base box itself must fit in one
        // byte.
        if (index !in 1..(DEFAULT_MAX_BOXES * CHANNELS_PER_BOX)) return null
        if (baseBox !in 1..255) return null
        // A zero-based offset makes division land on box boundaries: channel 49 gives offset 48,
        // box 11 + 1 = 12 and slot 48 % 48 + 1 = 1, while channel 288 gives box 16, slot 48.
        val offset = index - 1
        val box = baseBox + offset / CHANNELS_PER_BOX
        // The computed box can pass 255 for a high base; for example, base 251 with channel 288
        // gives 256.
        if (box !in 1..255) return null
        return VendTarget(box, offset % CHANNELS_PER_BOX + 1)
    }

    /**
     * 从出货帧中解析从 1 开始的全局货道号。
     *
     * @return 全局货道号，帧无效时返回 null
     */
    fun decodeChannelIndex(frame: String?): Int? {
        val clean = normalizeHex(frame) ?: return null
        // The same checks guard extractCode, findObservedBox and rewriteBox: an exact 46-character
        // length, the 7603 prefix and a matching checksum before any offset is read.
        if (clean.length != VEND_FRAME_HEX_LENGTH) return null
        if (!clean.startsWith(HOST_ADDRESS + "03")) return null
        if (!isValidChecksum(clean)) return null

        val box = clean.substring(4, 6).toIntOrNull(16) ?: return null
        val channel = clean.substring(8, 10).toIntOrNull(16) ?: return null
        if (box < DEFAULT_BOX || channel !in 1..CHANNELS_PER_BOX) return null
        // This inverts resolveTarget only for base box 11; box 0C with channel 01 at characters
        // 4–5 and 8–9 gives (12 − 11) × 48 + 1 = 49.
        return (box - DEFAULT_BOX) * CHANNELS_PER_BOX + channel
    }

    /**
     * 从出货帧中提取订单号（偏移 18~23）。
     * @return 六位订单号，帧无效时返回 null
     */
    fun extractCode(frame: String?): String? {
        val clean = normalizeHex(frame) ?: return null
        if (clean.length != VEND_FRAME_HEX_LENGTH) return null
        if (!clean.startsWith(HOST_ADDRESS + "03")) return null
        if (!isValidChecksum(clean)) return null
        // Characters 18–23 follow the price (10–15) and the pay type (16–17), and are returned as
        // written.
        return clean.substring(18, 24)
    }

    fun findObservedBox(frame: String, observedBoxes: List<Int>): Int? {
        val clean = normalizeHex(frame) ?: return null
        if (clean.length != VEND_FRAME_HEX_LENGTH) return null
        if (!clean.startsWith(HOST_ADDRESS + "03")) return null
        if (!isValidChecksum(clean)) return null

        val box = clean.substring(4, 6).toIntOrNull(16) ?: return null
        // A box is looked up by its distance from box 11, so box 0B maps to index 0; a box below
        // 11 gives a negative index, for which getOrNull returns null.
        val mappedIndex = box - DEFAULT_BOX
        return observedBoxes.getOrNull(mappedIndex)
    }

    // -----------------------------------------------------------------------
    // 出货帧构建
    // -----------------------------------------------------------------------

    /**
     * 构建出货帧。
     *
     * @param channel 盒内货道号 (1–48)
     * @param price 价格（最大 0xFFFFFF）
     * @param payType 支付方式 (0–255)
     * @param orderNumber 订单号 (0–999999)
     * @param box 铁盒号 (1–255)
     * @param vendType 出货类型 (0–255)
     * @return 带校验码的完整帧，参数无效时返回 null
     */
    fun buildVendFrame(
        channel: String,
        price: Int,
        payType: Int,
        orderNumber: Int,
        box: Int,
        vendType: Int
    ): String? {
        // 验证通道（1..48）
        val index = channel.trim().toIntOrNull() ?: return null
        if (index !in 1..CHANNELS_PER_BOX) return null

        // 验证铁盒
        if (box !in 1..255) return null

        // 验证类型
        if (vendType !in 0..255) return null

        // 验证价格
        if (price !in 0..0xFFFFFF) return null

        // 验证支付方式
        if (payType !in 0..255) return null

        // 验证订单号
        if (orderNumber !in 0..999999) return null

        val boxHex = toHexByte(box)
        val vendHex = toHexByte(vendType)
        val channelHex = toHexByte(index)
        val priceHex = formatPrice24(price)
        val payTypeHex = toHexByte(payType)
        // The order number is written as six decimal digits, not converted to hex: 1234 becomes
        // 001234, whose characters are still valid hex.
        val orderHex = "%06d".format(orderNumber)
        val filler = "0".repeat(20)

        // The 44 body characters are the address, command 03, box, vend type, channel, three-byte
        // price, pay type, order and twenty zero fillers, and the checksum brings the frame to 46.
        val frame = HOST_ADDRESS + "03" + boxHex + vendHex + channelHex + priceHex + payTypeHex + orderHex + filler
        return appendChecksum(frame)
    }

    /** 按全局货道号自动计算铁盒后构建出货帧。 */
    fun buildVendFrameAt(
        channel: String,
        price: Int = 0,
        payType: Int = 0,
        orderNumber: Int = 0,
        baseBox: Int = DEFAULT_BOX,
        vendType: Int = DEFAULT_VEND_TYPE
    ): String? {
        // The global channel is converted first, so the value passed on is the 1–48 slot and the
        // box comes from baseBox.
        val target = resolveTarget(channel, baseBox) ?: return null
        return buildVendFrame(
            channel = target.channel.toString(),
            price = price,
            payType = payType,
            orderNumber = orderNumber,
            box = target.box,
            vendType = vendType
        )
    }

    /** 将出货帧中的铁盒号替换为已观测到的铁盒号并重算校验码。 */
    fun rewriteBox(frame: String, observedBoxes: List<Int>): String {
        val clean = normalizeHex(frame) ?: return frame
        // Every early exit returns the input as given rather than the normalized string; only a
        // real rewrite returns an uppercase frame with a new checksum.
        if (observedBoxes.isEmpty() || clean.length != VEND_FRAME_HEX_LENGTH) return frame
        if (!clean.startsWith(HOST_ADDRESS + "03") || !isValidChecksum(clean)) return frame

        val box = clean.substring(4, 6).toIntOrNull(16) ?: return frame
        val observedBox = observedBoxes.getOrNull(box - DEFAULT_BOX) ?: return frame
        if (observedBox !in 1..255 || observedBox == box) return frame

        val body = clean.dropLast(2)
        // Only characters 4–5 change before the checksum is recomputed; box 0C with observedBoxes
        // [21, 22] picks index 1 and writes 16.
        val rewritten = body.replaceRange(4, 6, toHexByte(observedBox))
        return appendChecksum(rewritten)
    }

    fun rewriteIfChannelListed(
        frame: String,
        observedBoxes: List<Int>,
        channelInfoBoxes: List<Int>
    ): String? {
        val observedBox = findObservedBox(frame, observedBoxes) ?: return null
        // This returns null rather than the original frame when the observed box is missing or not
        // listed; a listed box equal to the frame's own comes back unchanged from rewriteBox.
        if (observedBox !in channelInfoBoxes) return null
        return rewriteBox(frame, observedBoxes)
    }

    // -----------------------------------------------------------------------
    // 其它控制帧
    // -----------------------------------------------------------------------

    /** 状态查询帧。 */
    fun buildQueryFrame(): String = appendChecksum(HOST_ADDRESS + "070" + "0")

    /** 时间窗口：启用且结束晚于开始时为 HHMMHHMM，否则为 00000000。 */
    fun buildTimeWindow(enabled: Boolean, startMinute: Int, endMinute: Int): String =
        if (enabled && endMinute > startMinute) {
            // Each bound becomes four decimal digits HHMM, so start 480 and end 1080 give
            // 08001800; the ordering check uses the values before clamping.
            formatMinutes(startMinute) + formatMinutes(endMinute)
        } else {
            "00000000"
        }

    fun formatMinutes(value: Int): String {
        // The value is clamped into Query2's minute range before splitting, so 510 becomes 8 hours
        // and 30 minutes and is written as 0830.
        val daily = value.coerceIn(Query2.minuteRange())
        return "%02d%02d".format(daily / 60, daily % 60)
    }

    fun buildGoodsUpdate(box: Int, channel: Int, goodsId: Int, price: Int, status: Int): String? {
        if (box !in 1..255 || channel !in 1..CHANNELS_PER_BOX) return null
        if (goodsId !in 0..255 || price !in 0..0xFFFF || status !in 0..1) return null
        // The layout is 76 04 BB CC GG PPPP SS 00 with a 16-bit price, which is why prices above
        // 0xFFFF are rejected above.
        return appendChecksum(
            HOST_ADDRESS +
                "04" +
                toHexByte(box) +
                toHexByte(channel) +
                toHexByte(goodsId) +
                formatPrice16(price) +
                toHexByte(status) + "00"
        )
    }

    fun buildQuantityFrame(channel: String, quantity: Int, box: Int): String? {
        val index = channel.trim().toIntOrNull() ?: return null
        if (index !in 1..CHANNELS_PER_BOX) return null
        if (quantity !in 0..255 || box !in 1..255) return null
        // 数量帧：76 05 BB CC QQ 00 00
        return appendChecksum(
            HOST_ADDRESS +
                "05" +
                toHexByte(box) +
                toHexByte(index) +
                toHexByte(quantity) + "0000"
        )
    }

    fun buildQuantityForObserved(
        channel: String,
        quantity: Int,
        observedBoxes: List<Int>
    ): String? {
        val target = resolveTarget(channel) ?: return null
        // The box is remapped by its offset from box 11, falling back to the computed box; channel
        // 100 resolves to box 13 slot 4, and observedBoxes [31, 32, 33] sends it to 33.
        val box = observedBoxes.getOrNull(target.box - DEFAULT_BOX) ?: target.box
        return buildQuantityFrame(target.channel.toString(), quantity, box)
    }

    /**
     * 构建系统配置帧：
     * 76 06 TY 14 MD W1(8) SC CS W2(8) E1 E2 + 校验
     */
    fun buildConfigFrame(config: Query2.Config): String? {
        val normalized = config.normalized()
        // Types missing from Query2.supportedTypes() produce no frame.
        if (normalized.type !in Query2.supportedTypes()) return null
        // 模式为 0 时启用第一时间窗口
        val modePayload = buildTimeWindow(
            enabled = normalized.mode == 0,
            startMinute = normalized.start1,
            endMinute = normalized.end1
        )
        val timerWindowPayload = buildTimeWindow(
            enabled = normalized.window2Enabled,
            startMinute = normalized.start2,
            endMinute = normalized.end2
        )
        // The body is 34 characters, following the layout above; toHexByte wraps any field beyond
        // one byte.
        val frame = HOST_ADDRESS + "06" +
            toHexByte(normalized.type) +
            toHexByte(SYSTEM_CONFIG_FLAGS) +
            toHexByte(normalized.mode) +
            modePayload +
            toHexByte(normalized.shelfCount) +
            toHexByte(normalized.coinSetting) +
            timerWindowPayload +
            toHexByte(normalized.extra1) +
            toHexByte(normalized.extra2)
        return appendChecksum(frame)
    }

    // -----------------------------------------------------------------------
    // 内部工具
    // -----------------------------------------------------------------------

    fun addressToHex(address: String): String {
        val raw = address.trim().removePrefix("0x").removePrefix("0X")
        val value = raw.toIntOrNull(16)
        if (value == null) return HOST_ADDRESS
        // Only the low byte survives, so 0x1A3 yields A3, and an unparsable address yields 76.
        return toHexByte(value)
    }

    fun formatPrice24(value: Int): String =
        "%06X".format(value and 0xFFFFFF)

    fun formatPrice16(value: Int): String =
        "%04X".format(value and 0xFFFF)

    fun normalizeHex(hexData: String?): String? {
        val clean = hexData
            ?.replace("\\s".toRegex(), "")
            ?.uppercase()
            .orEmpty()
        // Null input becomes empty and is rejected here; the six-character minimum ensures a body
        // of at least two bytes plus a checksum byte.
        if (clean.length < 6 || clean.length % 2 != 0) return null
        return clean
    }
}

/*
 * Checks and decodes response frames that start with 0D 1D, carry their total byte count
 * little-endian in bytes 2 and 3, and end with 0D 0A. parseFrame does all the validation and
 * returns unsigned byte values. The other methods call it and then read fixed positions.
 * parseResponse sorts a frame by its size and its command byte at index 4 into ACK (23 bytes),
 * lock result (25) or motor result (40).
 */
package unnamed

/**
 * 五指式例测2位地址板协议解析工具
 * 帧格式：0D 1D (长度低位)(长度高位)(命令)...0D 0A
 */
object FrameParser5 {

    // =========================================================================
    // 核心响应常量定义
    // =========================================================================
    /** 命令回复：查锁/开锁/停锁结果状态 */
    const val COMMAND_LOCK_RESULT = 0x50
    /** 命令回复：查马达/开马达/停马达结果状态 */
    const val COMMAND_MOTOR_RESULT = 0x60
    /** 命令回复：应答 */
    const val COMMAND_ACK = 0xF0

    private const val DEFAULT_BOARD_MAX_AISLE_COUNT = 100

    // =========================================================================
    // 核心解析函数
    // =========================================================================

    /**
     * 帧校验核心
     * 包头为 0D 1D、包尾为 0D 0A，且长度字段与实际长度一致时，再进行校验和验证。
     * 校验失败或者长度错乱一律返回 null。
     */
    fun parseFrame(hexData: String?): IntArray? {
        // Null input becomes an empty string, which then fails the length check; all whitespace is
        // removed before counting.
        val rawClean = hexData?.replace(Regex("\\s"), "")?.uppercase() ?: ""

        // 防爆拦截：任何包根本没有组装够或者是非法奇数尺寸，直接扔回
        if (rawClean.length < 10 || rawClean.length % 2 != 0) {
            return null
        }

        // 变成 IntArray 字节集数组
        val values = HexCodec3.HexToByteArr(rawClean)
            .map { it.toInt() and 0xFF }
            .toIntArray()

        // 判断包头和补齐长度信息 [13, 29, LowLen, HighLen]
        if (values.size < 5 || values[0] != 0x0D || values[1] != 0x1D) {
            return null
        }

        // 还原完整长度一致性验证
        val totalLength = values[2] or (values[3] shl 8)
        if (totalLength != values.size) {
            return null
        }

        // 判断结尾是否为 0x0D 0x0A
        if (values[values.size - 2] != 0x0D || values[values.size - 1] != 0x0A) {
            return null
        }

        // 校验和验证
        if (!BoardProtocol2.verifyChecksum(values)) {
            return null
        }

        return values
    }

    /**
     * 只要通过 Parse 就视为合法。
     */
    fun isValidFrame(hexData: String?): Boolean {
        return parseFrame(hexData) != null
    }

    /**
     * 计算通道号
     */
    fun parseChannelNumber(hexData: String?, boardMaxAisleCount: Int): Int? {
        // The frame is parsed again from the hex text, and the command byte is not checked, only
        // the size.
        val values = parseFrame(hexData) ?: return null

        // 仅接受锁结果回复(25)与马达结果回复(40)
        if (values.size != 25 && values.size != 40) {
            return null
        }

        // 编码指标索引 (Index 5: H轴, Index 6: L轴)
        val HAxis = values[5]
        val LAxis = values[6]

        // Example: bytes 5 and 6 of 1 and 20 with 100 aisles per board give channel 120.
        return HAxis * boardMaxAisleCount + LAxis
    }

    /**
     * 解析主要的动作回执
     */
    fun parseResponse(hexData: String?, boardMaxAisleCount: Int = DEFAULT_BOARD_MAX_AISLE_COUNT): ProtocolInfo? {
        val values = parseFrame(hexData) ?: return null

        val stateCode = when {
            values.size == 23 && values[4] == COMMAND_ACK -> COMMAND_ACK
            values.size == 25 && values[4] == COMMAND_LOCK_RESULT -> COMMAND_LOCK_RESULT
            values.size == 40 && values[4] == COMMAND_MOTOR_RESULT -> COMMAND_MOTOR_RESULT
            else -> return null
        }

        // For a 23-byte ACK this is always null, because parseChannelNumber accepts only 25- and
        // 40-byte frames.
        val channelNo = parseChannelNumber(hexData, boardMaxAisleCount)

        return ProtocolInfo().apply {
            protocolStateCode = stateCode
            /** 如果是马达结果，动作码取第 7 字节, 否则置空 */
            protocolCode = if (stateCode == COMMAND_MOTOR_RESULT) values[7] else null
            this.channelNo = channelNo
        }
    }
}

/*
 * Turns a channel number into hex command frames. The number is reduced to a 1–60 index within its
 * board group and split into ASCII row and column bytes. Those bytes are wrapped with an AA head,
 * three zero bytes, an XOR checksum and an AC tail. boardIndexOf separately maps the same number
 * to group 1–3, and the read and write builders differ only in the command byte.
 */
package unnamed

import java.util.Locale

/**
 * 货道命令帧：按货道号换算板组与板内序号，组帧并附异或校验。
 */
object ChannelFrames {
    /** 每个板组 60 个货道。*/
    private const val CHANNELS_PER_BOARD = 60

    /** 货道对应所在的板组号：1~60 为组 1，61~120 为组 2，121~180 为组 3，其余为 null。*/
    fun boardIndexOf(channel: String): Int? {
        // Blank or non-numeric input gives null, and numbers above 180 reach the else branch and
        // also give null.
        val value = channel.trim().toIntOrNull() ?: return null
        if (value <= 0) {
            return null
        }
        return when (value) {
            in 1..CHANNELS_PER_BOARD -> 1
            in CHANNELS_PER_BOARD + 1..CHANNELS_PER_BOARD * 2 -> 2
            in CHANNELS_PER_BOARD * 2 + 1..CHANNELS_PER_BOARD * 3 -> 3
            else -> null
        }
    }

    /** 取低 8 位，格式化为两位大写十六进制。 */
    private fun Int.checksum(): String = "%02X".format(this and 0xFF)

    /**
     * 校验：去掉空白后，跳过帧头字节，把其余字节逐个异或；长度不成整字节时返回空串。
     */
    fun checkSum(hexFrameWithoutTail: String): String {
        val hex = Regex("\\s").replace(hexFrameWithoutTail, "").uppercase(Locale.ROOT)
        var xor = 0
        // Starting at index 2 leaves the AA head out of the XOR; for body AA5331300000 00 the
        // result is 53^31^30^00^00^00 = 0x52.
        for (start in 2 until hex.length step 2) {
            val end = start + 2
            // This happens only when the hex text has odd length, because the last pair is then
            // incomplete.
            if (end > hex.length) {
                return ""
            }
            xor = xor xor hex.substring(start, end).toInt(16)
        }
        return xor.checksum()
    }

    /**
     * 组帧：帧头 AA、命令、行、列、000000、校验、帧尾 AC。
     */
    private fun buildFrame(
        command: Int,
        row: Int,
        column: Int,
    ): String {
        val body =
            (
                0xAA.checksum() +
                    command.checksum() +
                    row.checksum() +
                    column.checksum() +
                    "000000"
            )
        return body +
            checkSum(body) +
            0xAC.checksum()
    }

    /**
     * 为 [channel] 组 0x53 命令帧；货道号无效时返回 null。
     */
    fun buildReadFrame(channel: String): String? = channel.localIndexOf()?.let { buildLocalFrame(command = 0x53, it) }

    /**
     * 为 [channel] 组 0x52 命令帧；货道号无效时返回 null。
     */
    fun buildWriteFrame(channel: String): String? = channel.localIndexOf()?.let { buildLocalFrame(command = 0x52, it) }

    /** 货道在所在板组内的序号（1~60）。 */
    private fun String.localIndexOf(): Int? {
        val value = trim().toIntOrNull() ?: return null
        if (value <= 0) {
            return null
        }
        // Channel 61 gives 1 and 120 gives 60; unlike boardIndexOf there is no upper bound, so 181
        // still yields 1.
        val index = value % CHANNELS_PER_BOARD
        return if (index == 0) CHANNELS_PER_BOARD else index
    }

    /** 板内序号拆为行（十位 + 1）和列（个位），均按 ASCII 数字编码。 */
    private fun buildLocalFrame(
        command: Int,
        localIndex: Int,
    ): String {
        // Local runs from 0 to 59; local index 60 becomes 59, giving row 0x30 or 6 = 0x36 and
        // column 0x30 or 9 = 0x39.
        val local = localIndex - 1
        return buildFrame(
            command = command,
            row = 0x30 or (local / 10 + 1),
            column = 0x30 or (local % 10),
        )
    }
}

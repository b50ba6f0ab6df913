/*
 * Turns board response frames into typed results: a poll response (command byte 3) becomes button
 * indices, trigger counts and a per-channel stock list, and a vend response (command byte 6)
 * becomes a ComDataBean.DataStatus. Each public method first goes through checkedFrame, so a frame
 * that LerkeFujiCommandBuilder cannot parse or does not accept gives null or false.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.lerkefuji

import com.syravio.temon_base.helper.serial.ComDataBean

/** 乐科富璐主板响应解析器。 */
object LerkeFujiParser {
    private const val DEFAULT_INVENTORY_CHANNELS = 40
    /**
     * Bytes 7 through 11 carry the stock bits: 5 bytes × 8 bits = 40, the default channel count.
     */
    private val INVENTORY_BYTES = 7..11

    data class PollStatus(
        val eyeButtonIndex: Int,
        val eyeTriggerCount: Int,
        val settingButtonIndex: Int,
        val settingTriggerCount: Int,
        val inventory: List<InventoryStatus>
    )

    data class InventoryStatus(
        val channel: Int,
        val inStock: Boolean
    )

    fun isValidFrame(hex: String?): Boolean =
        checkedFrame(hex) != null

    fun parsePollStatus(
        hex: String?,
        maxChannels: Int = DEFAULT_INVENTORY_CHANNELS
    ): PollStatus? {
        val bytes = checkedFrame(hex) ?: return null
        if (bytes[2] != 3) return null
        // 后面的库存字节拼在前面
        val inventoryBits = INVENTORY_BYTES.reversed().joinToString(separator = "") { index ->
            byteToBinary(bytes[index])
        }
        // Channels are numbered from 1 at the leftmost bit, which is the top bit of byte 11. For
        // example, byte 11 = 0x80 gives "10000000", so channel 1 is in stock and channels 2 to 8
        // are not. maxChannels is clamped to 0..40, so a negative value yields an empty list.
        val inventory = inventoryBits.trim()
            .take(maxChannels.coerceIn(0, inventoryBits.length))
            .mapIndexed { index, bit ->
                InventoryStatus(channel = index + 1, inStock = bit == '1')
            }
        return PollStatus(
            eyeButtonIndex = bytes[3],
            eyeTriggerCount = bytes[4],
            settingButtonIndex = bytes[5],
            settingTriggerCount = bytes[6],
            inventory = inventory
        )
    }

    fun isPollFrame(hex: String?): Boolean =
        checkedFrame(hex)?.get(2) == 3

    /**
     * 解析出货响应帧（命令字 0x06）。
     * 结果字节 0 记为 9，1 记为 0，2..6 原样保留，其余记为 6。
     */
    fun parseSpring(hex: String?): ComDataBean.DataStatus? {
        val bytes = checkedFrame(hex) ?: return null
        if (bytes[2] != 6) return null

        return ComDataBean.DataStatus().apply {
            lightResult = 0
            // A channel byte of 0 leaves channelNo null.
            channelNo = bytes[3].takeIf { it in 1..255 }
            channelResult = when (bytes[6]) {
                0 -> 9
                1 -> 0
                in 2..6 -> bytes[6]
                else -> 6
            }
        }
    }

    private fun checkedFrame(hex: String?): IntArray? {
        val bytes = LerkeFujiCommandBuilder.parseBytes(hex) ?: return null
        if (!LerkeFujiCommandBuilder.isValidFrame(hex)) return null
        return bytes
    }

    private fun byteToBinary(value: Int): String {
        // Masking keeps only the low 8 bits. For example, 5 becomes "101", which is padded to
        // "00000101".
        val text = (value and 0xFF).toString(2)
        return text.padStart(8, '0')
    }
}

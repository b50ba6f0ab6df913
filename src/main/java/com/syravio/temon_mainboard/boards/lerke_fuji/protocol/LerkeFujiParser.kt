/*
 * Decodes frames only after checkedFrame has confirmed the length, end byte and CRC through
 * LerkeFujiCommandBuilder. Byte 2 selects the reading: 0x06 gives a DataStatus with channel and
 * protocol code, and 0x03 gives a PollStatus with button fields and stock flags for each channel.
 */
package com.syravio.temon_mainboard.boards.lerke_fuji.protocol

import com.syravio.temon_mainboard.model.ComDataBean

object LerkeFujiParser {
    private const val DEFAULT_INVENTORY_CHANNELS = 40
    private val INVENTORY_BYTES = 7..11

    data class InventoryStatus(val channel: Int, val inStock: Boolean)

    data class PollStatus(
        val eyeButtonIndex: Int,
        val eyeTriggerCount: Int,
        val settingButtonIndex: Int,
        val settingTriggerCount: Int,
        val inventory: List<InventoryStatus>,
    )

    private fun Int.byteToBinary(): String = (this and 0xFF).toString(2).padStart(8, '0')

    fun isValidFrame(hexData: String?): Boolean =
        checkedFrame(hexData) != null

    fun isPollFrame(hexData: String?): Boolean {
        val bytes = checkedFrame(hexData) ?: return false
        return bytes[2] == 0x03
    }

    fun parseSpring(hexData: String?): ComDataBean.DataStatus? {
        val bytes = checkedFrame(hexData) ?: return null
        if (bytes[2] != 0x06) return null
        return ComDataBean.DataStatus().apply {
            // A channel byte of 0 becomes a null channelNo. The protocol code is byte 6, taken
            // as-is.
            channelNo = bytes[3].takeIf { it in 1..255 }
            protocolCode = bytes[6]
        }
    }

    fun parsePollStatus(hexData: String?, maxChannels: Int = DEFAULT_INVENTORY_CHANNELS): PollStatus? {
        val bytes = checkedFrame(hexData) ?: return null
        if (bytes[2] != 0x03) return null

        // Bytes 11 down to 7 are joined as bit strings, highest bit first, and then the whole
        // string is reversed. So channel 1 is bit 0 of byte 7, and channel 9 is bit 0 of byte 8.
        // For example, byte 7 = 0x05 marks channels 1 and 3.
        val inventoryBits = INVENTORY_BYTES.reversed().joinToString(separator = "") { index ->
            bytes[index].byteToBinary()
        }.reversed()

        return PollStatus(
            eyeButtonIndex = bytes[3],
            eyeTriggerCount = bytes[4],
            settingButtonIndex = bytes[5],
            settingTriggerCount = bytes[6],
            inventory = inventoryBits.take(maxChannels.coerceIn(0, inventoryBits.length)).mapIndexed { index, bit ->
                InventoryStatus(channel = index + 1, inStock = bit == '1')
            },
        )
    }

    private fun checkedFrame(hexData: String?): IntArray? {
        val bytes = LerkeFujiCommandBuilder.parseBytes(hexData) ?: return null
        if (!LerkeFujiCommandBuilder.isValidFrame(hexData)) return null
        return bytes
    }
}

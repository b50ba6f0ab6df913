/*
 * Each layout fixes the channels per address, the bus-address offset and the CRC mode used by
 * LbCommandBuilder.
 */
package com.syravio.temon_mainboard.boards.lb

/**
 * LB 通道布局：每个地址的通道数、地址偏移以及是否使用调整后的 CRC。
 */
enum class LbChannelLayout(
    val channelsPerAddress: Int,
    val addressOffset: Int,
    val adjustedCrc: Boolean,
) {
    MODERN_160(160, 0, adjustedCrc = true),
    LEGACY_200(200, 10, adjustedCrc = false),
}

/*
 * Holds one channel's product record, stored as a Room entity keyed by channel number, and works
 * out which cabinet and tier a channel belongs to. Both overloads of productTierForChannel build a
 * ProductTier from a cabinet index and tier number and share tierLabel for its text.
 */
package com.syravio.temon_base.model.bean

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "products")
class Product : Serializable {
    @PrimaryKey
    var ch = 0
    var name: String? = null
    var desc: String? = null
    var productId: Long = 0
    var capacity = 0
    var margin = 0
    var pic: String? = null
    var picOut: String? = null
    var descImgs: List<String>? = null
    var price: Long = 0
    var status = 0
    var chName: String? = null

    var carouselImgs: List<ADInfo>? = null
}

/**
 * Gives the 0-based cabinet for 100 channels per cabinet counted from 1, so 100 maps to 0 and 101
 * to 1; channels of 0 or below give null.
 */
fun cabinetIndexForChannel(ch: Int): Int? {
    if (ch <= 0) return null
    return (ch - 1) / 100
}

fun tierNumberForChannel(ch: Int): Int? {
    if (ch <= 0) return null
    // Groups each cabinet into tiers of ten channels, 1-based: for channel 235, (234 % 100) / 10 +
    // 1 = 4.
    return ((ch - 1) % 100) / 10 + 1
}

fun productTierForChannel(ch: Int): ProductTier? {
    val cabinetIndex = cabinetIndexForChannel(ch) ?: return null
    val tierNumber = tierNumberForChannel(ch) ?: return null
    // The key is the first channel of the tier: for 235, 2 * 100 + 3 * 10 + 1 = 231, so every
    // channel in 231..240 shares it.
    val key = cabinetIndex * 100 + (tierNumber - 1) * 10 + 1
    return ProductTier(key = key, cabinetIndex = cabinetIndex, tierNumber = tierNumber, label = tierLabel(cabinetIndex, tierNumber))
}

private fun tierLabel(cabinetIndex: Int, tierNumber: Int) = buildString {
    // Cabinet 0 gets no cabinet prefix in the label, only the tier part.
    if (cabinetIndex != 0) {
        append("副柜")
        append(cabinetIndex)
    }
    append("第 ")
    append(tierNumber)
    append(" 层")
}

/**
 * The tier of [ch] by the device's channel numbering: cabinets of singleBoardChannelCount channels
 * counted from channelStartNo, 10 channels a tier. Without them (null device or values) it is the
 * same as productTierForChannel(ch): start 1, 100 per cabinet.
 */
fun productTierForChannel(ch: Int, device: DeviceBean?): ProductTier? {
    // A singleBoardChannelCount of zero or below is ignored and 100 is used, which keeps the
    // divisions below from dividing by zero.
    val layout = ChannelLayout(device?.channelStartNo ?: 1, device?.singleBoardChannelCount?.takeIf { it > 0 } ?: 100)
    val offset = ch - layout.channelStartNo
    // Channels below the start number are not in any cabinet and give null.
    if (offset < 0) return null
    val cabinetIndex = offset / layout.channelsPerCabinet
    val tierNumber = (offset % layout.channelsPerCabinet) / 10 + 1
    val key = layout.channelStartNo + cabinetIndex * layout.channelsPerCabinet + (tierNumber - 1) * 10
    return ProductTier(key = key, cabinetIndex = cabinetIndex, tierNumber = tierNumber, label = tierLabel(cabinetIndex, tierNumber))
}

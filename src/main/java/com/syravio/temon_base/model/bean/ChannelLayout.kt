package com.syravio.temon_base.model.bean

/**
 * 货道序号布局。
 *
 * @property channelStartNo 全局起始序号。
 * @property channelsPerCabinet 每个柜体的货道数量。
 */
internal data class ChannelLayout(val channelStartNo: Int, val channelsPerCabinet: Int)

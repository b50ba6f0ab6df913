/*
 * One resolved channel: raw number, board, on-board channel, port role and kind.
 */
package com.syravio.temon_mainboard.core

data class ChannelMappingResult(
    val rawChannel: Int,
    val boardIndex: Int,
    val localChannel: Int,
    val portRole: PortRole,
    val mode: ChannelMappingMode,
    val channelKind: ChannelKind = ChannelKind.TRACK
)

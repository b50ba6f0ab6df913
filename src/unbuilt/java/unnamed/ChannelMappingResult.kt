/*
 * Holds one raw channel's board index, local channel, role and mode.
 */
package unnamed

data class ChannelMappingResult(
    val rawChannel: Int,
    val boardIndex: Int,
    val localChannel: Int,
    val portRole: BoardRole,
    val mode: ChannelMappingMode,
    val channelKind: ChannelKind = ChannelKind.TRACK
)

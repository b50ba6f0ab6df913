/*
 * Holds a board profile's serial and channel settings: identity, display name, default and
 * selectable baud rates, optional capacity and channel counts, mapping mode, receiving port roles,
 * traits and notes.
 */
package com.syravio.temon_mainboard.core

data class BoardHardwareConfig(
    val profileId: String,
    val displayName: String,
    val defaultBaudRate: Int,
    val configurableBaudRates: List<Int>,
    val boardCapacity: Int?,
    val totalChannels: Int?,
    val channelMappingMode: ChannelMappingMode,
    val receivePortRoles: Set<PortRole>,
    val traits: Set<BoardHardwareTrait>,
    val notes: String,
) {
    companion object {
        fun unconfigured(): BoardHardwareConfig {
            // The placeholder has an empty profileId, a zero baud rate, no selectable rates, null
            // counts and SINGLE_BOARD mapping.
            return BoardHardwareConfig(
                profileId = "",
                displayName = "未配置",
                defaultBaudRate = 0,
                configurableBaudRates = emptyList(),
                boardCapacity = null,
                totalChannels = null,
                channelMappingMode = ChannelMappingMode.SINGLE_BOARD,
                receivePortRoles = emptySet(),
                traits = emptySet(),
                notes = "",
            )
        }
    }
}

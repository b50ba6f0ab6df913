/*
 * Describes one board's hardware adaptation as an immutable profile. The constructor rejects
 * inconsistent settings, and the methods derive runtime objects and config from the profile.
 * Callers resolve baud rates and channels against it. createBoard builds a protocol from
 * protocolFactory, wraps it in a command runtime from runtimeFactory, and places both inside a
 * DefaultMainBoard. Channel lookups and the capacity figures in hardwareConfig come from
 * channelMappingPolicy, and hardwareConfig also adds traits implied by port roles and mapping
 * mode.
 */
package com.syravio.temon_mainboard.core

import com.syravio.temon_mainboard.api.BoardSerialSettings

/**
 * One-board hardware adaptation profile.
 */
data class BoardProfile(
    val id: String,
    val displayName: String,
    val defaultBaudRate: Int,
    val configurableBaudRates: List<Int> = emptyList(),
    val validation: BoardValidation,
    val capabilities: BoardCapabilities,
    val extraConfigSpec: BoardExtraConfigSpec = BoardExtraConfigSpec.unsupported(),
    val vendFlowPolicy: BoardVendFlowPolicy = BoardVendFlowPolicy(),
    val channelMappingPolicy: ChannelMappingPolicy = ChannelMappingPolicy.singleBoard(),
    val hardwareTraits: Set<BoardHardwareTrait> = emptySet(),
    val commandOptions: BoardHardwareOptions = BoardHardwareOptions.none(),
    val protocolFactory: (BoardSerialSettings?) -> MainBoardProtocol,
    val receivePortRoles: Set<PortRole> = setOf(PortRole.MAIN),
    val portResolver: (serial: BoardSerialSettings?, role: PortRole) -> String? =
        { serial, role -> if (role == PortRole.MAIN) serial?.port else null },
    val runtimeFactory: (MainBoardProtocol) -> BoardCommandExecutor = { BoardCommandRuntime() },
    val auxiliaryPortVerificationOptional: Boolean = false,
    val manualPortVerificationOptional: Boolean = false,
    val selectable: Boolean = true,
    val remoteSwitchable: Boolean = true
) {
    // These checks run at construction, so a profile that breaks any rule throws
    // IllegalArgumentException and is never created.
    init {
        require(validation.reason.isNotBlank()) {
            "BoardProfile $id must document validation reason"
        }
        require(defaultBaudRate > 0) {
            "BoardProfile $id must define a positive default baud rate"
        }
        require(configurableBaudRates.all { it > 0 }) {
            "BoardProfile $id configurable baud rates must be positive"
        }
        require(configurableBaudRates.isEmpty() || configurableBaudRates.contains(defaultBaudRate)) {
            "BoardProfile $id configurable baud rates must include default baud rate"
        }
        // A profile whose validation status is SDK_REQUIRED must set both selectable and
        // remoteSwitchable to false, because the defaults of true fail here.
        require(!selectable || validation.status != BoardValidationStatus.SDK_REQUIRED) {
            "BoardProfile $id cannot be selectable before SDK integration"
        }
        require(!remoteSwitchable || validation.status != BoardValidationStatus.SDK_REQUIRED) {
            "BoardProfile $id cannot be remote-switchable before SDK integration"
        }
        // Remote switching depends on local selectability, so remoteSwitchable=true with
        // selectable=false is rejected even for validated boards.
        require(!remoteSwitchable || selectable) {
            "BoardProfile $id cannot be remote-switchable while hidden from local selection"
        }
    }

    fun portFor(serial: BoardSerialSettings?, role: PortRole): String? = portResolver(serial, role)
    fun resolveBaudRate(requestedBaudRate: Int?): Int {
        // A null request becomes 0, which the positive-rate check keeps out of
        // configurableBaudRates, so it falls through to the default. Example: with rates [9600,
        // 115200] and a default of 9600, a request of 115200 returns 115200, while 38400 or null
        // returns 9600.
        val requested = requestedBaudRate ?: 0
        return when {
            // With no configurable list the default is fixed and any requested rate is ignored.
            configurableBaudRates.isEmpty() -> defaultBaudRate
            requested in configurableBaudRates -> requested
            else -> defaultBaudRate
        }
    }
    fun supportsConfigurableBaudRate(): Boolean = configurableBaudRates.isNotEmpty()

    fun resolveChannel(channel: String): ChannelMappingResult? = channelMappingPolicy.resolve(channel)

    fun resolveChannel(
        channel: String,
        boardCapacity: Int?
    ): ChannelMappingResult? = channelMappingPolicy.resolve(channel, boardCapacity)

    // Channels the policy cannot map, where resolve returns null, fall back to config group 1.
    fun configGroupIndexForChannel(channel: String): Int =
        resolveChannel(channel)?.boardIndex ?: 1

    fun configGroupIndexForChannel(channel: String, boardCapacity: Int?): Int =
        resolveChannel(channel, boardCapacity)?.boardIndex ?: 1

    /**
     * Creates a board with this profile's protocol and command runtime.
     */
    fun createBoard(
        boardName: String?,
        serialSettings: BoardSerialSettings? = null,
        portNameProvider: ((PortRole) -> String?)? = null
    ): MainBoard {
        // A single protocol instance goes to both the runtime factory and the board, so the board
        // and its runtime share it.
        val protocol = createProtocol(serialSettings)
        return DefaultMainBoard(
            port = boardName,
            profile = this,
            protocol = protocol,
            runtime = runtimeFactory(protocol),
            serial = serialSettings,
            portResolver = portNameProvider
        )
    }

    fun createProtocol(serial: BoardSerialSettings? = null): MainBoardProtocol =
        protocolFactory(serial)

    /** Builds the hardware config described by this profile. */
    fun hardwareConfig(): BoardHardwareConfig = BoardHardwareConfig(
        profileId = id,
        displayName = displayName,
        defaultBaudRate = defaultBaudRate,
        configurableBaudRates = configurableBaudRates,
        boardCapacity = channelMappingPolicy.boardCapacity(),
        totalChannels = channelMappingPolicy.totalChannels(),
        channelMappingMode = channelMappingPolicy.mode,
        receivePortRoles = receivePortRoles,
        traits = inferredHardwareTraits(),
        notes = channelMappingPolicy.notes
    )

    // Works on a copy, so the declared hardwareTraits set is left unchanged, and traits are only
    // ever added, never removed.
    private fun inferredHardwareTraits(): Set<BoardHardwareTrait> {
        val traits = hardwareTraits.toMutableSet()
        // Example: two receive port roles add MULTI_PORT_DRIVER even when the mapping mode is not
        // MULTI_PORT_BANK.
        if (receivePortRoles.size > 1 || channelMappingPolicy.mode == ChannelMappingMode.MULTI_PORT_BANK) {
            traits += BoardHardwareTrait.MULTI_PORT_DRIVER
        }
        when (channelMappingPolicy.mode) {
            ChannelMappingMode.SDK_MANAGED -> traits += BoardHardwareTrait.SDK_MANAGED
            ChannelMappingMode.TRACK_OR_LOCK -> traits += BoardHardwareTrait.TRACK_LOCK_SPLIT
            else -> Unit
        }
        return traits
    }
}

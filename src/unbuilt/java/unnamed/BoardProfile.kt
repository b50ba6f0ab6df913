/*
 * Holds one board's settings and checks them in `init`, so a `BoardProfile` that breaks a rule
 * throws `IllegalArgumentException` and is never created. `resolvePort` and `mapChannel` pass
 * their work to the function and policy that were supplied. The default port resolver returns the
 * serial path only for the `MAIN` role with a non-null device, and null in every other case.
 */
package unnamed

/**
 * 板型 Profile：能力声明、端口路由与通道映射的入口，构造时校验配置。
 *
 * Board profile: capabilities, port routing, channel mapping and hardware traits,
 * validated on construction.
 */
data class BoardProfile(
    val id: String,
    val displayName: String,
    val defaultBaudRate: Int,
    val configurableBaudRates: List<Int> = emptyList(),
    val validation: BoardValidation,
    val capabilities: BoardCapabilities,
    val extraConfigSpec: BoardExtraConfigSpec = BoardExtraConfigSpec.defaultConfig(),
    val vendFlowPolicy: BoardVendFlowPolicy = BoardVendFlowPolicy(),
    val channelMappingPolicy: ChannelMappingPolicy = ChannelMappingPolicy.singleBoard(),
    val hardwareTraits: Set<DriverCapability> = emptySet(),
    val commandOptions: BoardHardwareOptions = BoardHardwareOptions.createDefault(),
    val protocolFactory: (SerialDevice?) -> BoardProtocol,
    val receivePortRoles: Set<ScreenKind> = setOf(ScreenKind.MAIN),
    val portResolver: (SerialDevice?, ScreenKind) -> String? = { serial, role ->
        if (role == ScreenKind.MAIN && serial != null) serial.path else null
    },
    val runtimeFactory: (BoardProtocol) -> SendPort = { CommandRuntime() },
    val selectable: Boolean = true,
    val remoteSwitchable: Boolean = true,
) {
    // Checks run in order, and the first one that fails throws through `require` with the profile
    // id in its message.
    init {
        require(validation.reason.isNotBlank()) { "BoardProfile $id must document validation reason" }
        require(defaultBaudRate > 0) { "BoardProfile $id must define a positive default baud rate" }
        require(configurableBaudRates.all { it > 0 }) { "BoardProfile $id configurable baud rates must be positive" }
        // An empty list passes. With a default of 9600, a list of [115200] fails, while [9600,
        // 115200] passes.
        require(configurableBaudRates.isEmpty() || defaultBaudRate in configurableBaudRates) {
            "BoardProfile $id configurable baud rates must include default baud rate"
        }
        // A profile whose validation status is `SDK_REQUIRED` must have both `selectable` and
        // `remoteSwitchable` set to false.
        require(
            !selectable || validation.status != DriverValidationLevel.SDK_REQUIRED,
        ) {
            "BoardProfile $id cannot be selectable before SDK integration"
        }
        require(
            !remoteSwitchable || validation.status != DriverValidationLevel.SDK_REQUIRED,
        ) {
            "BoardProfile $id cannot be remote-switchable before SDK integration"
        }
        // Remote switching is allowed only for profiles that can also be selected locally.
        require(!remoteSwitchable || selectable) {
            "BoardProfile $id cannot be remote-switchable while hidden from local selection"
        }
    }

    // The result may be null, for example with the default resolver and a null device or a
    // non-`MAIN` role.
    fun resolvePort(serial: SerialDevice?, role: ScreenKind): String? {
        return portResolver(serial, role)
    }

    // Returns null when the channel mapping policy finds no mapping for this channel and capacity.
    fun mapChannel(channel: String, boardCapacity: Int?): ChannelMapping? {
        return channelMappingPolicy.findMapping(channel, boardCapacity)
    }
}

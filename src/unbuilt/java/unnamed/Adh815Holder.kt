/*
 * Builds, on first access to the object, the ADH815 board definition. The serial settings default
 * to 38400 baud out of four allowed rates and carry capability and hardware flags, channel-mapping
 * and vend-flow policies and a codec factory. Those settings are then wrapped in a board session
 * with editor, settings-applier and fallback error and status mappers.
 */
package unnamed

/** ADH815 board definition. */
object Adh815Holder {
    val value: BoardDefinition = run {
        // The default rate 38400 is also the first entry here.
        val baudSetList = listOf(38400, 9600, 19200, 115200)
        val capabilities = BoardCapabilities(selfCheck = false, optionPkSeParam = true, weightStatus = true, singleCabinet = true)
        val extraConfigSpec = RowChannelMappingPolicy3.of(3, BoardType2.BOARD_LIGHT_CONFIG)
        val channelMappingPolicy = ChannelMappingPolicy.of(100, 3)
        val vendFlowPolicy = RowTopologyPolicy3(limit = 15)
        val templateOptions = setOf(DriverCapability.ADH815_CONFIG_AWARE)
        val hardwareOptions = BoardHardwareOptions(selfCheck = false, maintain = false, autoReport = false, extParamUse = false, allowRestReport = false, optionPkSeParam = true, weightStatus = true)
        val settings = createSettings(
                id = "adh815", code = "ADH815", baudRate = 38400,
                capabilities = capabilities, codecFactory = { Adh815Codec() },
                baudRateList = baudSetList, extraConfigSpec = extraConfigSpec,
                channelMappingPolicy = channelMappingPolicy, vendFlowPolicy = vendFlowPolicy,
                templateOptions = templateOptions, hardwareOptions = hardwareOptions
        )
        createBoardSession(
                settings,
            sessionDescriptor = EditorTypeProvider("adh_onboard_environment"),
                settingsApplier = { SettingsApplier() }, fallbackErrorMappings = boardErrorMappings(),
            fallbackStatusMapper = ::MotorStatusMapper
        )
    }
}

/*
 * Holds one BoardDefinition, built when the object is first used. Its profile uses
 * BusinessPollingCommandRuntime, requires poll-driven drivers, turns on business polling and lists
 * three preferred screen kinds. The definition adds two extra serial-port settings, and
 * dataPortKeys ties the SECONDARY and TERTIARY screens to those keys.
 */
package unnamed

internal object RuntimeConfigHolder {
    /**
     * commandRuntimeFactory builds a new BusinessPollingCommandRuntime on each call, so every
     * runtime has its own worker thread, generation counter and shutdown state.
     */
    val value: BoardDefinition = withAdditionalPorts(
        createProfile(
            profileId = "tcn_green_spring",
            displayName = "中吉171111",
            defaultBaudRate = 9600,
            addressingCapabilities = DeviceCapabilities(
                supportsDetect = false,
                supportsReset = true,
                supportsBroadcast = true,
            ),
            protocolFactory = { (DeviceProtocol()) },
            channelMapping = ChannelMappingPolicy.multiPortBank(80, 3),
            requiredDriverCapabilities = setOf(DriverCapability.POLL_DRIVEN),
            hardwareOptions = BoardHardwareOptions(false, false, false, false, false, false, businessPolling = true),
            preferredScreenKinds = setOf(
                ScreenKind.MAIN,
                ScreenKind.SECONDARY,
                ScreenKind.TERTIARY,
            ),
            commandRuntimeFactory = { BusinessPollingCommandRuntime() },
        ),
        additionalSettingFields = listOf(
            SettingField("secondaryPort", "副板串口", ValueType.STRING),
            SettingField("tertiaryPort", "第三板串口", ValueType.STRING),
        ),
        dataPortKeys = mapOf(
            ScreenKind.SECONDARY to "secondaryPort",
            ScreenKind.TERTIARY to "tertiaryPort",
        ),
        portValidator = ::validateContinuousAdditionalPorts,
        portResolver = ::continuousAdditionalBoardCount,
        faultMap = FaultMapBuilder.build(
            faultRules = arrayOf(
                0 to ErrorCode.DROP_NOT_DETECTED,
            ),
            severeFaultClasses = setOf(170),
            emptySet(),
        ),
        vendCodecFactory = ::VendCommandCodec,
    )
}

/*
 * Defines one BoardDefinition for board type "s102" at 9600 baud, allowing up to three boards. The
 * codec factory selects SALTED mode only when the serial device reports encrypted as true, and
 * PLAIN otherwise, including for a null device. serialTuning copies the serial config with
 * encrypted taken from the "encrypted" setting, where a missing key gives false. Fault codes 1 to
 * 5 and 10 map to named error codes, and none are ignored.
 */
package unnamed

object MachineProfiles {
    /**
     * Kotlin builds this value once, when the object is first accessed; ResultEvaluator's
     * constructor serves as the channel settings validator.
     */
    val value: BoardDefinition = BoardSettings2.createBoardSession(
        profile = BoardSettings2.createProfile(
            typeCode = "s102",
            displayName = "M102",
            baudRate = 9600,
            capabilities = BoardCapabilities(
                supportsPickup = true,
                hasTemperatureSensor = true,
                hasLightSwitch = true,
                defaultWatchdogEnabled = true,
                allowsCommandedStatus = true
            ),
            protocolCodecFactory = { serialDevice ->
                ProtocolCodec(
                    if (serialDevice?.encrypted == true) ProtocolSaltMode.SALTED else ProtocolSaltMode.PLAIN
                )
            },
            boardExtraSpec = BoardExtraConfigSpec.Fields(
                maxBoards = 3
            ),
            mapping = ChannelMappingPolicy.multiAddress(100, 3),
            requiredCapabilities = setOf(DriverCapability.M102_CONFIG_AWARE),
            hardwareOptions = BoardHardwareOptions(false, false, true, false, false, false, true, true)
        ),
        settingsFields = listOf(BoardSettings2.encryptedSetting),
        faultDefinitions = createFaultMap(
            1 to ErrorCode.MOTOR_OVERCURRENT,
            2 to ErrorCode.MOTOR_UNDERCURRENT,
            3 to ErrorCode.MOTOR_TIMEOUT,
            4 to ErrorCode.LIGHT_SELF_TEST_FAILED,
            5 to ErrorCode.LOCK_NOT_OPEN,
            10 to ErrorCode.MICRO_SWITCH_NOT_TRIGGERED,
            ignoredCodes = emptySet()
        ),
        serialTuning = { serialConfig, settings ->
            serialConfig.copy(encrypted = settings.get("encrypted")?.asBoolean == true)
        },
        channelSettingsValidator = ::ResultEvaluator
    )
}

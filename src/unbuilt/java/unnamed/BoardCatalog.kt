/*
 * Builds one fixed board definition, for the M101J board, once, when the object is first used.
 * Local values for capabilities, extra config, channel mapping, driver traits, command options and
 * the protocol factory are gathered first. They are then passed to `boardProfile`, together with
 * the motor type labels, the fault-code table and the status mapper constructor. `boardDefinition`
 * combines all of these into `value`.
 */
package unnamed

internal object BoardCatalog {
    // M101J 板型定义 / M101J board definition.
    val value: BoardDefinition = run {
        // Declares light control but no onboard temperature reading, so code that checks these
        // flags treats the board as having lights only.
        val capabilities = BoardCapabilities(
            onboardTemp = false,
            lightControl = true,
        )

        // Elevator options start with a detect timeout default of 3, and auto-detecting the
        // timeout is turned off.
        val extraConfigSpec = BoardExtraConfigSpec.withElevatorOptions(
            detectTimeoutDefault = 3,
            supportsAutoDetectTimeout = false,
        )

        // Channel mapping covers 100 channels with a group size of 3.
        val channelMappingPolicy = ChannelMappingPolicy.from(
            totalChannels = 100,
            groupSize = 3,
        )

        // These three driver traits are the board's full trait set; the profile's `hardwareTraits`
        // defaults to empty otherwise.
        val traits = setOf(
            DriverCapability.RUN_MODE_AWARE,
            DriverCapability.REVERSE_WIRING_AWARE,
            DriverCapability.EXTENSION_BOARD_CAPABLE,
        )

        // The six flags are passed by position, so their order must match the
        // `BoardHardwareOptions` constructor.
        val commandOptions = BoardHardwareOptions(false, false, true, true, true, true)

        // Ignores the serial device and returns a new `DefaultProtocol` on every call.
        val protocolFactory: (SerialDevice?) -> BoardProtocol = { DefaultProtocol() }
        // A constructor reference, so each call builds a new `ProtocolStatusMapper` from the given
        // string and codebook.
        val mapper: (String, BoardVendCodebook) -> ProtocolStatusMapper = ::ProtocolStatusMapper

        // The fault codes map 1 to 5 onto error codes, and an empty `ignoredCodes` set means none
        // of them are suppressed; the motor type list holds 11 labels.
        boardDefinition(
            boardProfile(
                id = "m101j",
                displayName = "M101J",
                defaultBaudRate = 9600,
                capabilities = capabilities,
                protocolFactory = protocolFactory,
                extraConfigSpec = extraConfigSpec,
                channelMappingPolicy = channelMappingPolicy,
                hardwareTraits = traits,
                commandOptions = commandOptions,
            ),
            motorTypeOptions(
                3,
                listOf(
                    "三线电机",
                    "三线电机+掉货检测",
                    "两线电机",
                    "两线电机+掉货检测",
                    "电磁锁",
                    "40电机混合柜+三线电机",
                    "40电机混合柜+三线电机+掉货检测",
                    "60电机混合柜+两线电机",
                    "60电机混合柜+两线电机+掉货检测",
                    "60电机混合柜+三线电机",
                    "60电机混合柜+三线电机+掉货检测",
                ),
            ),
            faultCodeMapping = faultCodesOf(
                1 to ErrorCode.MOTOR_OVERCURRENT,
                2 to ErrorCode.MOTOR_DISCONNECTED,
                3 to ErrorCode.MOTOR_TIMEOUT,
                4 to ErrorCode.LIGHT_SELF_TEST_FAILED,
                5 to ErrorCode.LOCK_NOT_OPEN,
                ignoredCodes = emptySet(),
            ),
            definitionFactory = mapper,
        )
    }

}

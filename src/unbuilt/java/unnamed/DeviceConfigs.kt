/*
 * Defines one board by combining a profile, a run-mode list and an initial fault map into a
 * session. BoardSettings.createBoardSession builds it once, when the object is first accessed.
 */
package unnamed

/**
 * DW105 主板定义
 */
object DeviceConfigs {
    /**
     * retryCount and retryDelayMs are both 0, and the twelve run-mode labels are passed in order
     * with defaultProtocol 3. Fault codes 2, 3 and 4 map to motor undercurrent, motor timeout and
     * light self-test failure, and commonFaults adds no shared entries.
     */
    val value = BoardSettings.createBoardSession(
        BoardSettings.createProfile(
            deviceId = "dw105",
            displayName = "DW105",
            baudRate = 9600,
            boardCapabilities = BoardCapabilities(
                supportsMachineInfo = false,
                supportsSensorToggle = true,
                supportsProtocolSelect = true,
                supportsStockReset = true,
            ),
            deviceCommandHandlerFactory = { DeviceCommandHandler() },
            extraConfigSpec = BoardExtraConfigSpec.create(
                defaultHeaterMode = 3,
                lightConfigType = BoardType.BOARD_LIGHT_CONFIG,
            ),
            mappingPolicy = ChannelMappingPolicy.create(100, 3),
            vendFlowPolicy = BoardVendFlowPolicy(retryCount = 0, retryDelayMs = 0),
            hardwareOptions = BoardHardwareOptions(false, false, false, true, false, true),
            businessRuntimeFactory = { BusinessPollingCommandRuntime() },
        ),
        BoardSettings.buildRunModeSettings(
            options = listOf(
                "60电机40电磁锁+三线电机",
                "60电机40电磁锁+三线电机+掉货检测",
                "60电机40电磁锁+两线电机",
                "60电机40电磁锁+两线电机+掉货检测",
                "40电机混合柜+三线电机",
                "40电机混合柜+三线电机+掉货检测",
                "40电机混合柜+两线电机",
                "40电机混合柜+两线电机+掉货检测",
                "电磁锁",
                "电磁锁+掉货检测",
                "推杆货道",
                "推杆货道+掉货检测",
            ),
            defaultProtocol = 3,
        ),
        initialFaultMap = faultMapBuilder(
            2 to ErrorCode.MOTOR_UNDERCURRENT,
            3 to ErrorCode.MOTOR_TIMEOUT,
            4 to ErrorCode.LIGHT_SELF_TEST_FAILED,
            commonFaults = emptyMap(),
        ),
        decodeProvider = ::DeviceConfigEntry,
    )
}

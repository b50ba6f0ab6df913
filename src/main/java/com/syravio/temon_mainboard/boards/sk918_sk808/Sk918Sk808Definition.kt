package com.syravio.temon_mainboard.boards.sk918_sk808

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.ExtensionEditorProvider
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.runModeSettings
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.sk918.protocol.Sk918VendResultStrategy
import com.syravio.temon_mainboard.boards.sk918_sk808.protocol.Sk918Sk808CommandRuntime
import com.syravio.temon_mainboard.boards.sk918_sk808.protocol.Sk918Sk808Protocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.LightSettingSpec
import com.syravio.temon_mainboard.workflow.Sk918Sk808Workflow

/**
 * This definition reuses the vend result strategy from the sk918 package, while the protocol,
 * command runtime and workflow come from the sk918_sk808 types.
 */
object Sk918Sk808Definition {
    /**
     * maxBoards is 3 in the channel mapping policy and groupCount is 3 in the run-mode settings, so
     * change both together. The split run-mode labels each cover 60 + 40 = 100 columns, matching
     * channelsPerBoard. Codebook codes 5–7 map to the same vend errors as codes 1–3, so two board
     * codes yield each error. The empty runningCodes set means no board code counts as running. The
     * default baud rate 38400 also appears in allowedBaudRates. The commandOptions flags are
     * passed by position, so reordering them changes their meaning.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "sk918_sk808",
            name = "SK918/SK808加密",
            defaultBaudRate = 38400,
            capabilities = BoardCapabilities(onboardTempConfig = true),
            protocolFactory = { Sk918Sk808Protocol() },
            allowedBaudRates = listOf(38400, 9600, 19200, 115200),
            extraConfig = BoardExtraConfigSpec.onboardTempConfig(
                3,
                LightSettingSpec.BOARD_LIGHT_CONFIG
            ),
            mapping = ChannelMappingPolicy.multiAddress(
                channelsPerBoard = 100,
                maxBoards = 3
            ),
            vendPolicy = BoardVendFlowPolicy(
                vendResultTimeoutSeconds = 15
            ),
            traits = setOf(
                BoardHardwareTrait.ENCRYPTED_PROTOCOL,
                BoardHardwareTrait.HANDSHAKE_DRIVEN,
                BoardHardwareTrait.RUN_MODE_AWARE
            ),
            commandOptions = BoardHardwareOptions(
                false,
                false,
                false,
                true,
                false,
                true
            ),
            runtimeFactory = { Sk918Sk808CommandRuntime() }
        ),
        settings = runModeSettings(
            groupCount = 3,
            labels = listOf(
                "默认",
                "60两线弹射+40电磁锁",
                "100电磁锁",
                "100两线弹射",
                "60三线电机40电磁锁-1",
                "60三线电机40电磁锁-2",
                "60三线电机40电磁锁-3",
                "60三线电机40电磁锁-4",
                "100D"
            )
        ),
        editorProvider = ExtensionEditorProvider(
            "adh_onboard_environment"
        ),
        workflow = { Sk918Sk808Workflow() },
        // Board-native error codes mapped to vend errors
        vendCodebook = vendCodebook(
            1 to VendErrorCode.MOTOR_OVERCURRENT,
            2 to VendErrorCode.MOTOR_DISCONNECTED,
            3 to VendErrorCode.MOTOR_NO_STOP_SIGNAL,
            4 to VendErrorCode.DROP_NOT_DETECTED,
            5 to VendErrorCode.MOTOR_OVERCURRENT,
            6 to VendErrorCode.MOTOR_DISCONNECTED,
            7 to VendErrorCode.MOTOR_NO_STOP_SIGNAL,
            runningCodes = emptySet()
        ),
        vendResultStrategyFactory = ::Sk918VendResultStrategy
    )
}

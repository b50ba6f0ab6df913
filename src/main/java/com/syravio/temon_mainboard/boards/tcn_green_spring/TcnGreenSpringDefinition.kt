/*
 * Builds the one BoardDefinition for the TCN171111 board by handing definitionFromProfile a
 * validated profile, two string settings for the extra serial ports, and a vend codebook. The
 * profile's protocol factory creates a TcnGreenSpringProtocol. The runtime factory then receives a
 * protocol and wraps it in TcnGreenSpringCommandRuntime. Two shared helpers handle the extra
 * ports: validateContinuousAdditionalPorts checks the settings, and continuousAdditionalBoardCount
 * resolves how many boards are active. Vend results come back within 30 seconds as
 * handshake-driven, drop-detection-aware exchanges over the main, secondary and tertiary ports.
 * The six BoardHardwareOptions flags are all false.
 */
package com.syravio.temon_mainboard.boards.tcn_green_spring

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.boards.tcn_green_spring.protocol.TcnGreenSpringCommandRuntime
import com.syravio.temon_mainboard.boards.tcn_green_spring.protocol.TcnGreenSpringProtocol
import com.syravio.temon_mainboard.boards.continuousAdditionalBoardCount
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validateContinuousAdditionalPorts
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardCommandRuntime
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardValidation
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.PortRole

/**
 * As a Kotlin object, the definition is built once, on first access to value. Every caller then
 * shares that same BoardDefinition instance, so the factories and codebook inside it are not
 * rebuilt per use.
 */
object TcnGreenSpringDefinition {
    /**
     * The three port roles match maxBoards = 3, so at 80 slots per port this covers 240 slots.
     * additionalPortSettings keys must equal the SettingField keys so each extra port reads its own
     * setting. Codebook entries repeat TcnGreenSpringErrorMapper's codes, so change both together.
     * Only code 0 counts as success, and no code is retried.
     */
    val value: BoardDefinition = definitionFromProfile(
        validatedProfile(
            id = "tcn_green_spring",
            name = "TCN171111",
            defaultBaudRate = 9600,
            capabilities = BoardCapabilities(),
            protocolFactory = { TcnGreenSpringProtocol() },
            mapping = ChannelMappingPolicy.multiPortBank(bankSize = 80, maxBoards = 3),
            vendPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 30),
            traits = setOf(
                BoardHardwareTrait.HANDSHAKE_DRIVEN,
                BoardHardwareTrait.DROP_DETECTION_AWARE
            ),
            receivePorts = setOf(PortRole.MAIN, PortRole.SECONDARY, PortRole.TERTIARY),
            commandOptions = BoardHardwareOptions(
                false, false, false, false, false, false,
            ),
            runtimeFactory = { protocol ->
                (protocol as? TcnGreenSpringProtocol)?.let {
                    // The safe cast returns null for any protocol that is not a
                    // TcnGreenSpringProtocol, so the elvis falls back to a plain
                    // BoardCommandRuntime instead of throwing. A protocol made by the
                    // protocolFactory above passes the cast and gets the board-specific runtime.
                    TcnGreenSpringCommandRuntime(it)
                } ?: BoardCommandRuntime()
            },
            validation = BoardValidation.protocolRecovered(
                "Protocol recovered from vendor APK; hardware validation pending"
            )
        ),
        settings = listOf(
            SettingField("secondaryPort", "副板串口", SettingType.STRING),
            SettingField("tertiaryPort", "第三板串口", SettingType.STRING)
        ),
        additionalPortSettings = mapOf(
            PortRole.SECONDARY to "secondaryPort",
            PortRole.TERTIARY to "tertiaryPort"
        ),
        settingsValidator = ::validateContinuousAdditionalPorts,
        activeBoardCountResolver = ::continuousAdditionalBoardCount,
        vendCodebook = vendCodebook(
            0x04 to VendErrorCode.DROP_NOT_DETECTED,
            0x30 to VendErrorCode.MOTOR_OVERCURRENT,
            0x31 to VendErrorCode.MOTOR_OVERCURRENT,
            0x32 to VendErrorCode.MOTOR_OVERCURRENT,
            0x33 to VendErrorCode.MOTOR_OVERCURRENT,
            0x40 to VendErrorCode.MOTOR_DISCONNECTED,
            0x41 to VendErrorCode.MOTOR_DISCONNECTED,
            0x42 to VendErrorCode.MOTOR_DISCONNECTED,
            0x43 to VendErrorCode.MOTOR_DISCONNECTED,
            0x50 to VendErrorCode.MOTOR_TIMEOUT,
            0x51 to VendErrorCode.RESULT_TIMEOUT,
            0x53 to VendErrorCode.BOARD_REPORTED_FAILURE,
            0x54 to VendErrorCode.INVALID_COMMAND,
            0x56 to VendErrorCode.INVALID_COMMAND,
            successCodes = setOf(0),
            runningCodes = emptySet()
        )
    )
}

/*
 * Builds the union_creator board definition from one validated profile. It uses two receive ports
 * at 38400 baud, is poll-driven, has no device door and gives each vend 60 seconds for a result.
 * The profile's protocolFactory creates a UnionCreatorProtocol, and its runtimeFactory builds the
 * command runtime from that protocol's sessionState, so the two share session state. Around the
 * profile it wires the secondaryPort setting, the action and environment codecs, the workflow, the
 * error codebook and the vend result strategy.
 */
package com.syravio.temon_mainboard.boards.union_creator

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.ExtensionEditorProvider
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.boards.continuousAdditionalBoardCount
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validateContinuousAdditionalPorts
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.union_creator.protocol.UnionCreatorCommandRuntime
import com.syravio.temon_mainboard.boards.union_creator.protocol.UnionCreatorProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.LightSettingSpec
import com.syravio.temon_mainboard.core.PortRole
import com.syravio.temon_mainboard.core.TemperatureSettingSpec

/**
 * Holds the definition as a single shared value built once when the object is first accessed.
 */
object UnionCreatorDefinition {
    const val DEFAULT_SECONDARY_PORT = "/dev/ttymxc2"

    /**
     * runtimeFactory casts its argument to UnionCreatorProtocol, so it depends on receiving the
     * protocol that protocolFactory created. Channel mapping is configured as a multi-port bank of
     * size 100 for at most two boards. The SECONDARY port role takes its device from the
     * secondaryPort setting, and the continuous additional-port helpers validate settings and
     * count active boards. workflow is a lambda, so each call yields a new UnionCreatorWorkflow.
     * In the codebook, success code 5 is the same value UnionCreatorVendResultStrategy treats as
     * SUCCESS, and no running codes are declared. The strategy is passed as a constructor
     * reference, matching its (profileId, codebook) parameters.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "union_creator",
            name = "ZNMK",
            defaultBaudRate = 38400,
            // No device door: DefinitionFactory lists union_creator for BASIC_CONTROL by id for that reason.
            capabilities = BoardCapabilities(deviceDoor = false),
            protocolFactory = { _ -> UnionCreatorProtocol() },
            extraConfig = BoardExtraConfigSpec(
                temperature = TemperatureSettingSpec.CUSTOM_BOARD_ENVIRONMENT,
                light = LightSettingSpec.CUSTOM_BOARD_ENVIRONMENT
            ),
            mapping = ChannelMappingPolicy.multiPortBank(
                bankSize = 100,
                maxBoards = 2,
                notes = "双串口板组；B板接收全局货道号"
            ),
            vendPolicy = BoardVendFlowPolicy(
                vendResultTimeoutSeconds = 60
            ),
            traits = setOf(BoardHardwareTrait.POLL_DRIVEN),
            receivePorts = setOf(PortRole.MAIN, PortRole.SECONDARY),
            runtimeFactory = { protocol ->
                UnionCreatorCommandRuntime((protocol as UnionCreatorProtocol).sessionState)
            }
        ),
        settings = listOf(
            SettingField("secondaryPort", "板组2 - 主板串口", SettingType.STRING)
        ),
        additionalPortSettings = mapOf(PortRole.SECONDARY to "secondaryPort"),
        settingsValidator = ::validateContinuousAdditionalPorts,
        activeBoardCountResolver = ::continuousAdditionalBoardCount,
        environmentCodec = UnionCreatorEnvironmentCodec,
        actionCodec = UnionCreatorActionCodec,
        workflow = { UnionCreatorWorkflow() },
        editorProvider = ExtensionEditorProvider("union_creator_environment"),
        // Board protocol error codes mapped to vend error codes
        vendCodebook = vendCodebook(
            0xD0 to VendErrorCode.LIFT_FAILURE,
            0xD1 to VendErrorCode.LIFT_FAILURE,
            0xD2 to VendErrorCode.DROP_NOT_DETECTED,
            0xD3 to VendErrorCode.BASKET_FAILURE,
            0xD4 to VendErrorCode.DROP_NOT_DETECTED,
            0xD5 to VendErrorCode.PICKUP_DOOR_FAILURE,
            0xD6 to VendErrorCode.LIFT_FAILURE,
            0xE0 to VendErrorCode.INVALID_COMMAND,
            0xE1 to VendErrorCode.BASKET_FAILURE,
            0xE2 to VendErrorCode.LIFT_FAILURE,
            0xE3 to VendErrorCode.BASKET_FAILURE,
            0xE4 to VendErrorCode.DROP_NOT_DETECTED,
            0xE5 to VendErrorCode.MOTOR_DISCONNECTED,
            0xE6 to VendErrorCode.DROP_NOT_DETECTED,
            0xE7 to VendErrorCode.MOTOR_TIMEOUT,
            0xE8 to VendErrorCode.PICKUP_DOOR_FAILURE,
            0xF0 to VendErrorCode.BASKET_FAILURE,
            0xF1 to VendErrorCode.LIFT_FAILURE,
            0xF2 to VendErrorCode.MOTOR_TIMEOUT,
            0xF3 to VendErrorCode.PICKUP_DOOR_FAILURE,
            0x108 to VendErrorCode.NO_ACK,
            0x10A to VendErrorCode.RESULT_TIMEOUT,
            successCodes = setOf(5),
            runningCodes = emptySet()
        ),
        vendResultStrategyFactory = ::UnionCreatorVendResultStrategy
    )
}

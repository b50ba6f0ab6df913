package com.syravio.temon_mainboard.boards.zj_tcn_sd

import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validateContinuousAdditionalPorts
import com.syravio.temon_mainboard.boards.continuousAdditionalBoardCount
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.vendorFailureMappings
import com.syravio.temon_mainboard.boards.zj_tcn_sd.protocol.ZjTcnSdCommandRuntime
import com.syravio.temon_mainboard.boards.zj_tcn_sd.protocol.ZjTcnSdProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardValidation
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.PortRole

/**
 * The keys below link settingsFields, portScopeKeys and the request validator, so a rename must
 * touch all three.
 */
object ZjTcnSdDefinition {
    private const val BOARD_CAPACITY_KEY = "boardCapacity"
    private const val SECONDARY_PORT_KEY = "secondaryPort"
    private const val TERTIARY_PORT_KEY = "tertiaryPort"

    /**
     * In the codebook, 0 is the only success code and every code from 1 to 255 maps to a vendor
     * failure. None is ignored, so any nonzero code in that range fails the vend. MAIN has no
     * settings key. SECONDARY and TERTIARY take their ports from the two string settings through
     * portScopeKeys.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            boardId = "zj_tcn_sd",
            displayName = "TCN170220",
            baudRate = 9600,
            capabilities = BoardCapabilities(
                supportsVendSuccess = false,
                supportsTemperatureControl = true,
                supportsLatencyCheck = true,
                supportsVendConfig = true,
            ),
            protocolFactory = { ZjTcnSdProtocol() },
            extraConfigSpec = BoardExtraConfigSpec.unsupported(),
            channelPolicy = ZjTcnSdProtocol.CHANNEL_MAPPING,
            vendFlowPolicy = BoardVendFlowPolicy(vendAckTimeoutSeconds = 30),
            hardwareTraits = setOf(
                BoardHardwareTrait.HANDSHAKE_DRIVEN,
                BoardHardwareTrait.DROP_DETECTION_AWARE,
            ),
            hardwareOptions = BoardHardwareOptions(
                false,
                false,
                false,
                false,
                false,
                true,
                shipStatusReporting = true,
            ),
            portRoles = setOf(PortRole.MAIN, PortRole.SECONDARY, PortRole.TERTIARY),
            runtimeFactory = { ZjTcnSdCommandRuntime() },
            requiresRegionSelection = true,
            validation = BoardValidation.protocolRecovered(
                "Protocol recovered from TCN_SD vendor APK; hardware validation pending",
            ),
        ),
        settingsFields = listOf(
            SettingField(
                key = BOARD_CAPACITY_KEY,
                label = "单板货道数",
                type = SettingType.INTEGER,
                minInt = 50L,
                maxInt = 90L,
                options = listOf("50", "60", "70", "80", "90"),
                optionLabels = listOf(50, 60, 70, 80, 90)
                    .associate { capacity -> "$capacity" to "${capacity}路" },
                defaultValue = "60",
            ),
            SettingField(SECONDARY_PORT_KEY, "副柜1串口", SettingType.STRING),
            SettingField(TERTIARY_PORT_KEY, "副柜2串口", SettingType.STRING),
        ),
        commandEncoder = ZjTcnSdExternalActionCodec,
        portScopeKeys = mapOf(
            PortRole.SECONDARY to SECONDARY_PORT_KEY,
            PortRole.TERTIARY to TERTIARY_PORT_KEY,
        ),
        configKeys = setOf("cabinetCapacities", "shipCheck"),
        requestValidator = {
            when {
                // Elvis binds tighter than '>', so this reads (capacity ?: 60) > 90. A missing
                // capacity counts as the default 60 and passes. Only the 90 ceiling is checked
                // here, not the 50 floor. The port checks run only once capacity passes.
                it.get(BOARD_CAPACITY_KEY)?.asInt ?: 60 > 90 ->
                    "TCN170220单板最多支持90个硬件地址"
                else -> validateContinuousAdditionalPorts(it)
            }
        },
        additionalBoardCountResolver = ::continuousAdditionalBoardCount,
        workflowFactory = ::ZjTcnSdWorkflow,
        vendCodebook = vendCodebook(
            *vendorFailureMappings(*(1..255).toList().toIntArray()),
            successCodes = setOf(0),
            ignoredCodes = emptySet(),
        ),
    )
}

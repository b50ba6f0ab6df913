/*
 * Builds the single BoardDefinition for the zj_tcn_sd board by handing a validated profile, a
 * settings schema, a port-to-key map, a validator and a vend codebook to definitionFromProfile.
 * The profile supplies factories for ZjTcnSdProtocol and ZjTcnSdCommandRuntime, a 9600 baud
 * default and a 30 second vend result timeout, and it receives on the MAIN, SECONDARY and TERTIARY
 * ports. The validator checks board capacity first and only then checks the extra ports. The
 * active board count comes from the same settings through continuousAdditionalBoardCount. External
 * actions cannot be decoded, and the workflow skips environment setup.
 */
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
 * The keys below link settings, additionalPortSettings and the settings validator, so a rename must
 * touch all three.
 */
object ZjTcnSdDefinition {
    /**
     * Integer setting for lanes per board, limited to the choices 50 to 90 in steps of ten. The
     * validator reads it with 60 as the fallback.
     */
    private const val BOARD_CAPACITY_KEY = "boardCapacity"
    /**
     * String setting for the serial port of the first extra cabinet. additionalPortSettings binds
     * it to PortRole.SECONDARY.
     */
    private const val SECONDARY_PORT_KEY = "secondaryPort"
    /**
     * String setting for the serial port of the second extra cabinet. additionalPortSettings binds
     * it to PortRole.TERTIARY.
     */
    private const val TERTIARY_PORT_KEY = "tertiaryPort"

    /**
     * In the codebook, 0 is the only success code and every code from 1 to 255 maps to a vendor
     * failure. None is ignored, so any nonzero code in that range fails the vend. MAIN has no
     * settings key. SECONDARY and TERTIARY take their ports from the two string settings through
     * additionalPortSettings.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "zj_tcn_sd",
            name = "TCN170220",
            defaultBaudRate = 9600,
            capabilities = BoardCapabilities(),
            protocolFactory = { ZjTcnSdProtocol() },
            extraConfig = BoardExtraConfigSpec.unsupported(),
            mapping = ZjTcnSdProtocol.CHANNEL_MAPPING,
            vendPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 30),
            traits = setOf(
                BoardHardwareTrait.HANDSHAKE_DRIVEN,
                BoardHardwareTrait.DROP_DETECTION_AWARE,
            ),
            commandOptions = BoardHardwareOptions(
                false,
                false,
                false,
                false,
                false,
                true,
                tcnConfig = true,
            ),
            receivePorts = setOf(PortRole.MAIN, PortRole.SECONDARY, PortRole.TERTIARY),
            runtimeFactory = { ZjTcnSdCommandRuntime() },
            validation = BoardValidation.protocolRecovered(
                "Protocol recovered from TCN_SD vendor APK; hardware validation pending",
            ),
        ),
        settings = listOf(
            SettingField(
                key = BOARD_CAPACITY_KEY,
                title = "单板货道数",
                type = SettingType.INTEGER,
                min = 50L,
                max = 90L,
                options = listOf("50", "60", "70", "80", "90"),
                optionLabels = listOf(50, 60, 70, 80, 90)
                    .associate { capacity -> "$capacity" to "${capacity}路" },
                defaultValue = "60",
            ),
            SettingField(SECONDARY_PORT_KEY, "副柜1串口", SettingType.STRING),
            SettingField(TERTIARY_PORT_KEY, "副柜2串口", SettingType.STRING),
        ),
        actionCodec = ZjTcnSdExternalActionCodec,
        additionalPortSettings = mapOf(
            PortRole.SECONDARY to SECONDARY_PORT_KEY,
            PortRole.TERTIARY to TERTIARY_PORT_KEY,
        ),
        legacyIgnoredSettingKeys = setOf("cabinetCapacities", "shipCheck"),
        settingsValidator = {
            when {
                // Elvis binds tighter than the comparison, so this reads (capacity ?: 60) > 90. A
                // missing key counts as 60 and passes, 90 passes, and 100 returns the error.
                // Values below the 50 minimum are not rejected here and fall through to the port
                // check.
                it.get(BOARD_CAPACITY_KEY)?.asInt ?: 60 > 90 ->
                    "TCN170220单板最多支持90个硬件地址"
                else -> validateContinuousAdditionalPorts(it)
            }
        },
        activeBoardCountResolver = ::continuousAdditionalBoardCount,
        workflow = ::ZjTcnSdWorkflow,
        vendCodebook = vendCodebook(
            *vendorFailureMappings(*(1..255).toList().toIntArray()),
            successCodes = setOf(0),
            runningCodes = emptySet(),
        ),
    )
}

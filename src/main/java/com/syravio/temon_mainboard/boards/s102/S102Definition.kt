/*
 * Declares the M102 board profile: serial defaults, capabilities, channel mapping over up to three
 * cabinet addresses, cabinet-count and encryption settings, the error codebook and the vend-result
 * strategy. The encryption setting is read twice, once to mark the serial config as encrypted and
 * once through the protocol factory to pick salted or plain CRC framing, so both follow the same
 * flag.
 */
package com.syravio.temon_mainboard.boards.s102

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.encryptedSetting
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.s102.protocol.M102CrcMode
import com.syravio.temon_mainboard.boards.s102.protocol.S102Protocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.ChannelMappingPolicy

/**
 * Holds the single board definition, built once on first access. The strategy factory is a
 * constructor reference, so each M102VendResultStrategy receives this profile's id and the
 * codebook built below. That codebook has an empty runningCodes set, so it treats no protocol code
 * as still running.
 */
object S102Definition {
    /**
     * Settings key whose integer value, 1 to 3, is read by activeBoardCountResolver; an absent
     * value counts as one cabinet.
     */
    const val CABINET_COUNT = "cabinetCount"

    /**
     * Up to 3 cabinets map onto addresses 1..3 with 100 channels each, matching multiAddress(100,
     * 3) and the command builder's address range. Only error codes 1-5 and 10 are mapped, and code 0
     * (the strategy's RESULT_SUCCESS) counts as success. The thermostat runtime policy is turned off even though three cabinets are declared.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "s102",
            name = "M102",
            defaultBaudRate = 9600,
            capabilities = BoardCapabilities(
                vend = true,
                lightControl = true,
                onboardTemp = true,
            ),
            protocolFactory = { settings ->
                S102Protocol(
                    if (settings?.encrypted == true) {
                        // Salted framing is chosen only when settings exist and their encrypted
                        // flag is true; null settings or a false or missing flag give plain
                        // framing. The serial config likewise treats a missing "encrypted" entry
                        // as false.
                        M102CrcMode.SALTED
                    } else {
                        M102CrcMode.PLAIN
                    },
                )
            },
            extraConfig = BoardExtraConfigSpec.activeRelayThermostat(maxCabinetAddress = 3)
                .copy(supportsRuntimePolicy = false),
            mapping = ChannelMappingPolicy.multiAddress(100, 3),
            traits = setOf(BoardHardwareTrait.M102_CONFIG_AWARE),
            commandOptions = BoardHardwareOptions(
                false,
                false,
                true,
                false,
                false,
                false,
                true,
                true,
            ),
        ),
        settings = listOf(
            SettingField(
                key = CABINET_COUNT,
                title = "柜体数量",
                type = SettingType.INTEGER,
                min = 1L,
                max = 3L,
                options = listOf("1", "2", "3"),
                optionLabels = mapOf(
                    "1" to "主柜",
                    "2" to "主柜+副柜1",
                    "3" to "主柜+副柜1+副柜2",
                ),
                defaultValue = "1",
            ),
            encryptedSetting,
        ),
        serialSettings = { serialConfig, settings ->
            serialConfig.copy(encrypted = settings["encrypted"]?.asBoolean == true)
        },
        activeBoardCountResolver = { settings ->
            settings[CABINET_COUNT]?.asInt ?: 1
        },
        vendCodebook = vendCodebook(
            1 to VendErrorCode.MOTOR_OVERCURRENT,
            2 to VendErrorCode.MOTOR_UNDERCURRENT,
            3 to VendErrorCode.MOTOR_TIMEOUT,
            4 to VendErrorCode.LIGHT_SELF_TEST_FAILED,
            5 to VendErrorCode.LOCK_NOT_OPEN,
            10 to VendErrorCode.MICRO_SWITCH_NOT_TRIGGERED,
            runningCodes = emptySet(),
        ),
        vendResultStrategyFactory = ::M102VendResultStrategy,
    )
}

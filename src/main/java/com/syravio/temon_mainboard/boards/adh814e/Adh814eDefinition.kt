/*
 * Assembles the single ADH814E BoardDefinition. A validated profile sets the baud rates, a relay
 * thermostat for addresses up to 4 and 100 channels per board across up to 3 boards, and is joined
 * with the serial encryption flag, the workflow, vend result handling, the relay environment codec
 * and the settings form. The keys declared here tie the form to the workflow that writes the motor
 * threshold to each board, and to the resolver for the active board count.
 */
package com.syravio.temon_mainboard.boards.adh814e

import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.boards.BoardEnvironmentCodec
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.encryptedSetting
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.adh814e.protocol.Adh814eProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.LightSettingSpec

object Adh814eDefinition {
    /**
     * Adh814eWorkflow.applySettings reads this key with the same default of 10 and range of 1..99
     * as the form field below. If one bound changes without the other, the form can accept values
     * that the workflow rejects as INVALID_ARGUMENT.
     */
    const val MOTOR_THRESHOLD = "adh814eMotorThreshold"
    /**
     * Deputy flags 1, 2 and 3 add board addresses 2, 3 and 4 to the workflow's threshold writes.
     * Flags 1 and 2 are also read by activeBoardCountResolver.
     */
    const val DEPUTY_BOARD_1_ENABLED = "adh814eDeputyBoard1Enabled"
    const val DEPUTY_BOARD_2_ENABLED = "adh814eDeputyBoard2Enabled"
    const val DEPUTY_BOARD_3_ENABLED = "adh814eDeputyBoard3Enabled"

    /**
     * Built once, when the object is first accessed. The protocol factory turns on encryption only
     * when the settings it receives have encrypted set to true, so null settings give an
     * unencrypted protocol. serialSettings sets the serial encrypted flag from the JSON
     * "encrypted" key, and a missing key means false.
     */
    val value: BoardDefinition = definitionFromProfile(
        // ── Protocol / connection ────────────────────────────────────────────
        profile = validatedProfile(
            id = "adh814e",
            name = "ADH814E",
            defaultBaudRate = 38400,
            capabilities = BoardCapabilities(false, false, true, false, true, true),
            protocolFactory = { settings -> Adh814eProtocol(settings?.encrypted == true) },
            allowedBaudRates = listOf(38400, 9600, 19200, 115200),
            extraConfig = BoardExtraConfigSpec.activeRelayThermostat(
                maxCabinetAddress = 4,
                supportsHumidity = false,
                supportsHeating = false,
                supportsGlassHeating = false
            ),
            mapping = ChannelMappingPolicy.multiAddress(
                channelsPerBoard = 100,
                maxBoards = 3
            ),
            vendPolicy = BoardVendFlowPolicy(),
            traits = setOf(BoardHardwareTrait.POLL_DRIVEN),
            commandOptions = BoardHardwareOptions(
                false, false, false, false, false,
                false, false, false, false, false
            )
        ),
        serialSettings = { serial, settings ->
            serial.copy(encrypted = settings.get("encrypted")?.asBoolean == true)
        },

        // ── Workflow ─────────────────────────────────────────────────────────
        workflow = { Adh814eWorkflow() },

        // ── Vend result ──────────────────────────────────────────────────────
        vendResultStrategyFactory = ::Adh814eVendResultStrategy,
        vendCodebook = adh814eCodebook(),

        // ── Environment control ──────────────────────────────────────────────
        environmentCodec = BoardEnvironmentCodec(
            mode = BoardEnvironmentCodec.Mode.RELAY,
            maxAddress = 4,
            lightSpec = LightSettingSpec.RELAY_CABINET_LIGHT
        ),

        // ── UI settings ──────────────────────────────────────────────────────
        settings = listOf(
            encryptedSetting,
            SettingField(
                key = DEPUTY_BOARD_1_ENABLED,
                title = "副柜1",
                type = SettingType.BOOLEAN,
                defaultValue = "false"
            ),
            SettingField(
                key = DEPUTY_BOARD_2_ENABLED,
                title = "副柜2",
                type = SettingType.BOOLEAN,
                defaultValue = "false"
            ),
            SettingField(
                key = DEPUTY_BOARD_3_ENABLED,
                title = "副柜3",
                type = SettingType.BOOLEAN,
                defaultValue = "false"
            ),
            SettingField(
                MOTOR_THRESHOLD, "两线电机阈值", SettingType.INTEGER,
                defaultValue = "10", min = 1, max = 99
            )
        ),

        // ── UI behavior ──────────────────────────────────────────────────────
        activeBoardCountResolver = { settings ->
            when {
                // Deputy 2 is checked before deputy 1. With deputy 2 on the count is 3, even if
                // deputy 1 is off; deputy 1 alone gives 2, and neither gives 1. A missing key
                // counts as off.
                settings[DEPUTY_BOARD_2_ENABLED]?.asBoolean == true -> 3
                settings[DEPUTY_BOARD_1_ENABLED]?.asBoolean == true -> 2
                else -> 1
            }
        }
    )
}

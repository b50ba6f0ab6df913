/*
 * Registers the Aucma driver as one BoardDefinition, built from a validated profile plus settings,
 * codecs, a vend codebook and a protocol builder. The two settings, machine type and per-cabinet
 * channel capacity, are read back from the settings JsonObject by the validator and by
 * protocolBuilder. protocolFactory builds AucmaProtocol with no arguments, whereas protocolBuilder
 * passes the configured machine type and capacity.
 */
package com.syravio.temon_mainboard.boards.aucma

import com.google.gson.JsonObject
import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardActionCodec
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.ExtensionEditorProvider
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.boards.aucma.protocol.AucmaCommandRuntime
import com.syravio.temon_mainboard.boards.aucma.protocol.AucmaProtocol
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardExtraConfigSpec
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.LightSettingSpec
import com.syravio.temon_mainboard.core.TemperatureSettingSpec

object AucmaDefinition {
    const val DRIVER_ID = "aucma"
    /**
     * Settings JSON keys shared by the SettingField entries, settingsValidator and
     * protocolBuilder, so a rename here changes all of those lookups together.
     */
    const val MACHINE_TYPE_KEY = "machineType"
    const val CAPACITY_KEY = "channelCapacity"
    /**
     * Enum option values for the machine-type setting; machineType maps "spring" to 1,
     * "drink_spring" to 2 and everything else to 0.
     */
    private val MACHINE_TYPES = listOf("drink", "spring", "drink_spring")

    /**
     * The settings validator returns a message only when channelCapacity is present and outside
     * 1..100: 150 yields "invalid channel capacity", while a missing key yields null and
     * protocolBuilder then uses 100. In the vend codebook, 0 counts as success, 1 as still
     * running, and codes 241 to 255 map to VendErrorCode values, with 253 not listed. The action
     * codec's map gives per-action numeric ranges, such as REFUND accepting 0 to 65535.
     */
    val value: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = DRIVER_ID,
            name = "Aucma",
            defaultBaudRate = 9_600,
            capabilities = BoardCapabilities(),
            protocolFactory = { AucmaProtocol() },
            traits = setOf(BoardHardwareTrait.POLL_DRIVEN),
            runtimeFactory = { AucmaCommandRuntime() },
            extraConfig = BoardExtraConfigSpec(
                temperature = TemperatureSettingSpec.CUSTOM_BOARD_ENVIRONMENT,
                light = LightSettingSpec.CUSTOM_BOARD_ENVIRONMENT,
            ),
            mapping = ChannelMappingPolicy.singleBoard(),
            vendPolicy = BoardVendFlowPolicy(
                vendResultTimeoutSeconds = 45,
                runtimeCompletionBufferSeconds = 0,
            ),
        ),
        settings = listOf(
            SettingField(
                key = MACHINE_TYPE_KEY,
                title = "主机类型",
                type = SettingType.ENUM,
                required = true,
                defaultValue = "drink",
                options = MACHINE_TYPES,
                optionLabels = mapOf(
                    "drink" to "饮料机",
                    "spring" to "弹簧机",
                    "drink_spring" to "饮料机加弹簧副柜",
                ),
            ),
            SettingField(
                key = CAPACITY_KEY,
                title = "单柜货道数",
                type = SettingType.INTEGER,
                required = true,
                min = 1,
                max = 100,
                defaultValue = "100",
            ),
        ),
        environmentCodec = AucmaEnvironmentCodec(),
        actionCodec = BoardActionCodec(
            setOf(
                "SYNC_TIME",
                "RESUME_SALE",
                "STOP_SALE",
                "QUERY_DEVICE_ERRORS",
                "QUERY_SALE_INFO",
                "QUERY_RECORD_INFO",
                "QUERY_BASIC_STATUS",
                "SET_GOODS_CODE",
            ),
            mapOf(
                "QUERY_COLUMN_ERRORS" to 0L..1L,
                "QUERY_GOODS_STATUS" to 0L..1L,
                "REFUND" to 0L..0xFFFFL,
                "SET_CHANNEL_ENABLED" to 0L..1L,
            ),
            setOf("TEST_CHANNEL", "CLEAR_FAULT", "SET_GOODS_CODE", "SET_CHANNEL_ENABLED"),
        ),
        settingsValidator = { settings ->
            settings[CAPACITY_KEY]?.asInt?.takeUnless { it in 1..100 }
                ?.let { "invalid channel capacity" }
        },
        editorProvider = ExtensionEditorProvider("aucma_environment"),
        workflow = { AucmaWorkflow() },
        vendCodebook = vendCodebook(
            241 to VendErrorCode.COMMAND_REJECTED,
            242 to VendErrorCode.INVALID_PRICE,
            243 to VendErrorCode.BOARD_REPORTED_FAILURE,
            244 to VendErrorCode.BOARD_REPORTED_FAILURE,
            245 to VendErrorCode.COMMAND_REJECTED,
            246 to VendErrorCode.COMMAND_REJECTED,
            247 to VendErrorCode.COMMAND_REJECTED,
            248 to VendErrorCode.COMMAND_REJECTED,
            249 to VendErrorCode.COMMAND_REJECTED,
            250 to VendErrorCode.RESULT_TIMEOUT,
            251 to VendErrorCode.COMMAND_REJECTED,
            252 to VendErrorCode.INVALID_COMMAND,
            254 to VendErrorCode.NO_ACK,
            255 to VendErrorCode.BOARD_REPORTED_FAILURE,
            successCodes = setOf(0),
            runningCodes = setOf(1),
        ),
        vendResultStrategyFactory = ::AucmaVendResultStrategy,
        protocolBuilder = { _, settings ->
            AucmaProtocol(
                machineType = machineType(settings),
                capacity = settings[CAPACITY_KEY]?.asInt ?: 100,
            )
        },
    )

    /**
     * Converts the machineType setting to the numeric code passed to AucmaProtocol, so "drink", a
     * missing key and any unknown string all give 0.
     */
    private fun machineType(settings: JsonObject): Int = when (settings[MACHINE_TYPE_KEY]?.asString) {
        "spring" -> 1
        "drink_spring" -> 2
        else -> 0
    }
}

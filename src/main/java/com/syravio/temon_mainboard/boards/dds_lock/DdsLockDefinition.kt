/*
 * Assembles the single BoardDefinition for the DDS lock board. A BoardProfile carries the baud
 * rates, the vend timeout and a channel mapping of up to 9 addresses with 99 channels each, and
 * its fields are copied into the definition alongside a three-field settings schema and an error
 * codebook. Settings decoding, active board count and vend resolution all go through
 * DdsLockSettingsCodec. One codebook instance is shared by the definition and its result strategy.
 */
package com.syravio.temon_mainboard.boards.dds_lock

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardActionCodec
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.ConnectionSpec
import com.syravio.temon_mainboard.api.ExtensionEditorProvider
import com.syravio.temon_mainboard.api.SchemaJsonCodec
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.api.SettingsSchema
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardProfile
import com.syravio.temon_mainboard.core.BoardValidation
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.workflow.DefaultBoardWorkflow

/**
 * DDS 电子锁控板定义。
 *
 * 多地址控板：主板一个通讯地址（1～9），可下挂副锁控板（childBoards）。
 */
object DdsLockDefinition {
    /**
     * Built on first access and then reused, so build() runs at most once per process under lazy's
     * default synchronized mode.
     */
    val value: BoardDefinition by lazy { build() }

    /**
     * The profile is built first because the definition reads its id, name, baud rates,
     * capabilities, mapping and protocol factory from it. The baud rate list becomes a set in
     * ConnectionSpec, so any duplicates would collapse.
     */
    private fun build(): BoardDefinition {
        // Up to 9 board addresses with up to 99 locks each: one main address can carry child
        // boards, listed in the childBoards setting.
        val base = BoardProfile(
            id = "dds_lock",
            displayName = "DDS Lock",
            defaultBaudRate = 9600,
            configurableBaudRates = listOf(9600, 19200, 38400, 57600, 115200),
            validation = BoardValidation.protocolRecovered(
                "Protocol recovered from vendor APK; awaiting real-board validation",
            ),
            capabilities = BoardCapabilities(),
            vendFlowPolicy = BoardVendFlowPolicy(
                vendResultTimeoutSeconds = DdsLockProtocol.VEND_RESULT_TIMEOUT_SECONDS,
            ),
            channelMappingPolicy = ChannelMappingPolicy.multiAddress(channelsPerBoard = 99, maxBoards = 9),
            // 协议工厂不依赖串口配置，使用默认主地址
            protocolFactory = { DdsLockProtocol() },
        )
        // mainAddress is limited to 1..9, the same range DdsLockCommandBuilder requires.
        // mainLockCount defaults to 32 within 1..99, the same 99 as channelsPerBoard. childBoards
        // is a STRING field whose default is the text of an empty JSON array, so all child boards
        // are held in one text value.
        val settingsSchema = SettingsSchema(
            fields = listOf(
                SettingField(
                    "mainAddress", "主板地址", SettingType.INTEGER, required = true, min = 1, max = 9,
                    options = (1..9).map { it.toString() }, defaultValue = "1",
                ),
                SettingField(
                    "mainLockCount", "主板锁数", SettingType.INTEGER, required = true, min = 1, max = 99,
                    defaultValue = "32",
                ),
                SettingField("childBoards", "副锁控板", SettingType.STRING, defaultValue = "[]"),
            ),
        )
        // Code 17 counts as success, 34 maps to LOCK_NOT_OPEN and 0 maps to
        // BOARD_REPORTED_FAILURE. No code is treated as still running. The same codebook instance
        // is passed to vendCodebook and to DdsLockVendResultStrategy, so both are given the same
        // mapping.
        val vendErrorCodebook = vendCodebook(
            *arrayOf(34 to VendErrorCode.LOCK_NOT_OPEN, 0 to VendErrorCode.BOARD_REPORTED_FAILURE),
            successCodes = setOf(17),
            runningCodes = emptySet(),
        )
        // protocolFactoryWithSettings builds its protocol from the configured main address, while
        // protocolFactory uses the protocol's default address. Board count and vend resolution
        // both come from DdsLockSettingsCodec, so they read the same settings.
        return BoardDefinition(
            driverId = base.id,
            name = base.displayName,
            connection = ConnectionSpec(
                defaultBaudRate = base.defaultBaudRate,
                allowedBaudRates = base.configurableBaudRates.toSet(),
            ),
            capabilities = base.capabilities,
            channelMapping = base.channelMappingPolicy,
            settingsSchema = settingsSchema,
            settingsCodec = DdsLockSettingsCodec,
            activeBoardCountResolver = DdsLockSettingsCodec::boardCount,
            vendSettingsResolver = DdsLockSettingsCodec::resolveVend,
            serialSettingsFactory = { serialNo, _ -> serialNo },
            additionalPortSettings = emptyMap(),
            environmentSchema = SettingsSchema(),
            environmentCodec = SchemaJsonCodec(SettingsSchema()),
            actionCodec = BoardActionCodec(),
            editorProvider = ExtensionEditorProvider("dds_lock_settings"),
            profile = base,
            protocolFactory = base.protocolFactory,
            workflowFactory = { DefaultBoardWorkflow() },
            vendCodebook = vendErrorCodebook,
            resultStrategy = DdsLockVendResultStrategy(vendErrorCodebook),
            protocolFactoryWithSettings = { _, settings -> DdsLockProtocol(DdsLockSettingsCodec.mainAddress(settings)) },
        )
    }
}

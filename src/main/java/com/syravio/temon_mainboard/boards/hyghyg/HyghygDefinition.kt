/*
 * Declares the board definition for a three-cabinet machine that runs in one of two connection
 * modes, chosen by the connectionMode setting. Direct mode uses 57600 baud and one serial port per
 * cabinet, and extra cabinets are configured through the secondary and tertiary port settings.
 * Converter mode uses 115200 baud and a fixed count of three cabinets, and it drops those port
 * settings. The mode flows from the settings through serialSettings into HyghygSerialSettings,
 * where protocolFactory reads it to build HyghygProtocol; runtimeFactory then wraps that protocol
 * in a command runtime. baudRate and isConverterMode are the shared helpers behind every mode
 * decision.
 */
package com.syravio.temon_mainboard.boards.hyghyg

import com.google.gson.JsonObject
import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.boards.continuousAdditionalBoardCount
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.hyghyg.protocol.HyghygCommandRuntime
import com.syravio.temon_mainboard.boards.hyghyg.protocol.HyghygProtocol
import com.syravio.temon_mainboard.boards.validateContinuousAdditionalPorts
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareOptions
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardValidation
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.LightTypeMode
import com.syravio.temon_mainboard.core.PortRole

/**
 * 好易购Y 主控板定义。
 *
 * - 默认 57600 独立串口模式，主柜加两个副柜各用一个串口。
 * - 可选 115200 转接板模式，此时固定三柜，不使用副柜串口设置。
 */
object HyghygDefinition {
    const val DIRECT_MODE = "direct"
    const val CONVERTER_MODE = "converter"
    /**
     * Settings key whose value picks DIRECT_MODE or CONVERTER_MODE; a missing or unknown value
     * counts as direct.
     */
    const val CONNECTION_MODE = "connectionMode"
    /**
     * This and TERTIARY are settings keys for the extra cabinets' ports, kept only in direct mode
     * and mapped to the SECONDARY and TERTIARY port roles.
     */
    const val SECONDARY = "secondaryPort"
    const val TERTIARY = "tertiaryPort"
    const val DIRECT_BAUD_RATE = 57_600
    const val CONVERTER_BAUD_RATE = 115_200

    /**
     * Built once, on first use of the object. A serial object that is not HyghygSerialSettings
     * yields a direct-mode protocol, and the runtime factory casts its protocol to HyghygProtocol.
     * Channels are mapped as up to three banks of 100, one per cabinet, and frames are received on
     * the main, secondary and tertiary ports. The codebook maps the listed board codes and the
     * 0x100–0x102 codes to vend error codes, and it keeps a separate set of running codes.
     */
    val value: BoardDefinition =
        definitionFromProfile(
            profile =
                validatedProfile(
                    id = "hyghyg",
                    name = "HYG",
                    defaultBaudRate = DIRECT_BAUD_RATE,
                    capabilities =
                        BoardCapabilities(),
                    protocolFactory = { serial ->
                        val converterMode = (serial as? HyghygSerialSettings)?.converterMode == true
                        HyghygProtocol(converterMode = converterMode)
                    },
                    allowedBaudRates = listOf(DIRECT_BAUD_RATE, CONVERTER_BAUD_RATE),
                    mapping =
                        ChannelMappingPolicy.multiPortBank(
                            bankSize = 100,
                            maxBoards = 3,
                            notes = "独立串口或转接板模式，每柜100路，全局货道1-300",
                        ),
                    vendPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 0, runtimeCompletionBufferSeconds = 1),
                    traits = setOf(BoardHardwareTrait.HANDSHAKE_DRIVEN),
                    commandOptions =
                        BoardHardwareOptions(
                            false,
                            true,
                            false,
                            false,
                            false,
                            false,
                            lightTypeMode = LightTypeMode.DROP_DETECTION,
                        ),
                    receivePorts = setOf(PortRole.MAIN, PortRole.SECONDARY, PortRole.TERTIARY),
                    runtimeFactory = { protocol ->
                        HyghygCommandRuntime(protocol as HyghygProtocol)
                    },
                    validation =
                        BoardValidation.protocolRecovered(
                            "好易购 APK 1.1.3 静态还原，真实机器自行验证",
                        ),
                ),
            settings =
                listOf(
                    SettingField(
                        key = CONNECTION_MODE,
                        title = "连接方式",
                        type = SettingType.ENUM,
                        defaultValue = DIRECT_MODE,
                        options = listOf(DIRECT_MODE, CONVERTER_MODE),
                        optionLabels =
                            mapOf(
                                DIRECT_MODE to "独立串口",
                                CONVERTER_MODE to "转接板",
                            ),
                    ),
                    SettingField(
                        SECONDARY,
                        "副柜1串口",
                        SettingType.STRING,
                    ),
                    SettingField(
                        TERTIARY,
                        "副柜2串口",
                        SettingType.STRING,
                    ),
                ),
            additionalPortSettings =
                mapOf(
                    PortRole.SECONDARY to SECONDARY,
                    PortRole.TERTIARY to TERTIARY,
                ),
            serialSettings = { serial, settings ->
                HyghygSerialSettings(
                    driverId = serial.driverId,
                    displayName = serial.displayName,
                    port = serial.port,
                    baudRate = baudRate(settings),
                    encrypted = serial.encrypted,
                    converterMode = isConverterMode(settings),
                )
            },
            settingsValidator = { settings ->
                if (isConverterMode(settings)) {
                    // In converter mode the validator mutates the settings object and deletes both
                    // extra port keys, so switching back to direct mode starts with no extra ports
                    // set.
                    settings.remove(SECONDARY)
                    settings.remove(TERTIARY)
                    // Converter mode returns null without checking any ports.
                    null
                } else {
                    // Direct mode defers to the shared check on the extra ports, and its active
                    // board count also comes from those same port settings.
                    validateContinuousAdditionalPorts(settings)
                }
            },
            activeBoardCountResolver = { settings ->
                if (isConverterMode(settings)) 3 else continuousAdditionalBoardCount(settings)
            },
            vendCodebook =
                vendCodebook(
                    0x100 to VendErrorCode.NO_ACK,
                    0x101 to VendErrorCode.RESULT_TIMEOUT,
                    0x102 to VendErrorCode.SEND_FAILED,
                    0x03 to VendErrorCode.DROP_NOT_DETECTED,
                    0x23 to VendErrorCode.BOARD_REPORTED_FAILURE,
                    0x33 to VendErrorCode.BOARD_REPORTED_FAILURE,
                    runningCodes =
                        setOf(
                            0x02,
                            0x04,
                            0x12,
                            0x42,
                            0x52,
                            0x62,
                            0x72,
                            0x82,
                            0xA2,
                            0xB2,
                            0xC2,
                            0xD2,
                            0xE2,
                            0xF2,
                        ),
                ),
        )

    /**
     * Used by serialSettings so the stored baud rate follows the mode: connectionMode "converter"
     * gives 115200, and anything else gives 57600.
     */
    fun baudRate(settings: JsonObject): Int =
        if (isConverterMode(settings)) {
            CONVERTER_BAUD_RATE
        } else {
            DIRECT_BAUD_RATE
        }

    /**
     * A missing key gives null and thus false; the comparison is exact and case-sensitive, so
     * "Converter" still means direct mode.
     */
    fun isConverterMode(settings: JsonObject): Boolean =
        settings.get(CONNECTION_MODE)?.asString == CONVERTER_MODE
}

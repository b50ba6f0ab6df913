/*
 * Assembles the board definition for an M2301 board paired with a WzDCM1P device from a validated
 * profile, a list of setting fields, an error codebook and serial and vend hooks. A JSON settings
 * object flows through validateSettings, which may rewrite it, then through config, which derives
 * the address, legacy flag and DCM1P port. That config reaches the protocol through the wrapped
 * serial settings. The published value adds a per-channel vend resolver that enforces channel
 * ranges for the mode chosen.
 */
package com.syravio.temon_mainboard.boards.m2301_wz_dcm1p

import com.google.gson.JsonObject
import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.api.BoardDefinition
import com.syravio.temon_mainboard.api.BoardSerialConfig
import com.syravio.temon_mainboard.api.BoardSerialSettings
import com.syravio.temon_mainboard.api.BoardVendSettings
import com.syravio.temon_mainboard.api.CodecResult
import com.syravio.temon_mainboard.api.SettingField
import com.syravio.temon_mainboard.api.SettingType
import com.syravio.temon_mainboard.boards.definitionFromProfile
import com.syravio.temon_mainboard.boards.validatedProfile
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.core.BoardCapabilities
import com.syravio.temon_mainboard.core.BoardHardwareTrait
import com.syravio.temon_mainboard.core.BoardProfile
import com.syravio.temon_mainboard.core.BoardValidation
import com.syravio.temon_mainboard.core.BoardVendFlowPolicy
import com.syravio.temon_mainboard.core.ChannelMappingPolicy
import com.syravio.temon_mainboard.core.PortRole

object M2301WzDcm1pDefinition {
    /**
     * Keys into the settings JSON, shared by the setting fields, config, validateSettings and
     * resolveVendSettings.
     */
    private const val ADDRESS = "m2301Address"
    private const val LEGACY_ONLY = "legacyM2301Only"
    private const val DCM_PORT = "dcm1pPort"
    const val PRINT_SERIAL_PORT = "printSerialPort"

    /**
     * The protocol factory falls back to a default M2301WzDcm1pConfig when the settings are not
     * M2301WzDcm1pSerialSettings.
     */
    private val base: BoardDefinition = definitionFromProfile(
        profile = validatedProfile(
            id = "m2301_wz_dcm1p",
            name = "Awish M2301 + WzDCM1P",
            defaultBaudRate = 9600,
            capabilities = BoardCapabilities(),
            mapping = ChannelMappingPolicy.singleBoard(
                maxChannels = 100,
                notes = "TemonBase channel 直接映射 M2301 本地货道 1~100",
            ),
            vendPolicy = BoardVendFlowPolicy(vendResultTimeoutSeconds = 20, runtimeCompletionBufferSeconds = 1),
            traits = setOf(
                BoardHardwareTrait.HANDSHAKE_DRIVEN,
                BoardHardwareTrait.POLL_DRIVEN,
                BoardHardwareTrait.MULTI_PORT_DRIVER,
            ),
            protocolFactory = { settings ->
                val config = (settings as? M2301WzDcm1pSerialSettings)?.config ?: M2301WzDcm1pConfig()
                M2301WzDcm1pProtocol(config)
            },
            receivePorts = setOf(PortRole.MAIN, PortRole.SECONDARY),
            validation = BoardValidation.protocolRecovered(
                "基于友商 Awish APK M2301/WzDCM1P 生产流程还原，待真板出货验证",
            ),
            portResolver = { settings, role ->
                when (role) {
                    PortRole.MAIN -> settings?.port
                    // The secondary port comes from the derived config, so it follows the address
                    // rather than any value typed into the dcm1pPort field.
                    PortRole.SECONDARY -> (settings as? M2301WzDcm1pSerialSettings)?.config?.dcm1pPort
                    else -> null
                }
            },
            runtimeFactory = { protocol ->
                M2301WzDcm1pCommandRuntime(protocol as M2301WzDcm1pProtocol)
            },
        ),
        settings = listOf(
            SettingField(
                key = ADDRESS,
                title = "M2301板地址",
                type = SettingType.INTEGER,
                required = true,
                min = 2,
                max = 4,
                options = listOf("2", "4"),
                optionLabels = mapOf("2" to "地址2（DCM1P默认 /dev/ttyS1）", "4" to "地址4（DCM1P默认 /dev/ttyS4）"),
                defaultValue = "2",
            ),
            SettingField(
                key = LEGACY_ONLY,
                title = "旧设备模式（仅M2301）",
                type = SettingType.BOOLEAN,
                defaultValue = "false",
            ),
            SettingField(
                key = DCM_PORT,
                title = "WzDCM1P串口（按M2301地址自动选择）",
                type = SettingType.STRING,
            ),
            SettingField(
                key = PRINT_SERIAL_PORT,
                title = "美甲机串口（默认串口空，固定115200）",
                type = SettingType.STRING,
            ),
        ),
        serialSettings = ::serialSettings,
        additionalPortSettings = mapOf(PortRole.SECONDARY to DCM_PORT),
        settingsValidator = ::validateSettings,
        vendCodebook = vendCodebook(
            *arrayOf(
                0x08 to VendErrorCode.NO_ACK,
                0x0A to VendErrorCode.MOTOR_TIMEOUT,
                0x0B to VendErrorCode.MOTOR_DISCONNECTED,
                0x0C to VendErrorCode.MOTOR_OVERCURRENT,
                0x0D to VendErrorCode.MOTOR_NO_STOP_SIGNAL,
                0x0E to VendErrorCode.MOTOR_NO_STOP_SIGNAL,
                0x0F to VendErrorCode.MOTOR_NO_STOP_SIGNAL,
                0x10 to VendErrorCode.MOTOR_OVERCURRENT,
                0x11 to VendErrorCode.PICKUP_DOOR_FAILURE,
            ),
            successCodes = setOf(0),
            runningCodes = setOf(1, 2, 3, 4, 5, 6),
        ),
        protocolBuilder = { _, settings -> M2301WzDcm1pProtocol(config(settings)) },
    )

    /**
     * copy keeps every other field of base and sets only vendSettingsResolver.
     */
    val value: BoardDefinition = base.copy(
        vendSettingsResolver = { settings, channelCode -> resolveVendSettings(settings, channelCode) },
    )

    /**
     * Wraps the generic serial config unchanged and attaches the board config parsed from the same
     * JSON.
     */
    private fun serialSettings(serial: BoardSerialConfig, settings: JsonObject): BoardSerialSettings =
        M2301WzDcm1pSerialSettings(
            driverId = serial.driverId,
            displayName = serial.displayName,
            port = serial.port,
            baudRate = serial.baudRate,
            encrypted = serial.encrypted,
            config = config(settings),
        )

    internal fun config(settings: JsonObject): M2301WzDcm1pConfig {
        // A missing or unreadable address becomes 2, so an empty settings object yields address 2
        // and port /dev/ttyS1.
        val address = settings.intOrDefault(ADDRESS, 2)
        // No range check happens here: address 3 still builds a config with /dev/ttyS1, and
        // dcm1pPort is set even in legacy mode.
        return M2301WzDcm1pConfig(
            address = address,
            legacyM2301Only = settings.boolOrDefault(LEGACY_ONLY, false),
            dcm1pPort = if (address == 4) "/dev/ttyS4" else "/dev/ttyS1",
        )
    }

    /**
     * Returns an error message or null on success. It also edits the JSON in place, so callers see
     * the rewritten dcm1pPort.
     */
    private fun validateSettings(settings: JsonObject): String? {
        val address = settings.intOrDefault(ADDRESS, 2)
        // A missing address defaults to 2 and passes.
        if (address !in setOf(2, 4)) return "M2301地址必须为2或4"
        val legacyOnly = settings.boolOrDefault(LEGACY_ONLY, false)
        if (legacyOnly) {
            // Legacy mode drops the DCM1P port key entirely.
            settings.remove(DCM_PORT)
        } else {
            // Any value already stored is overwritten, for example address 4 with legacy off
            // stores /dev/ttyS4.
            settings.addProperty(DCM_PORT, if (address == 4) "/dev/ttyS4" else "/dev/ttyS1")
        }
        return null
    }

    /**
     * Parses the trimmed channel code and checks the 1..100 range, then the mode limit, then the
     * address. For example, " 45 " fails with legacy off but succeeds with capacity 100 when
     * legacy is on.
     */
    private fun resolveVendSettings(
        settings: JsonObject,
        channelCode: String,
    ): CodecResult<BoardVendSettings> {
        val local = channelCode.trim().toIntOrNull()
            ?: return CodecResult.failure("invalid channel")
        // Zero, negative and values above 100 fail before the mode is considered.
        if (local !in 1..100) return CodecResult.failure("M2301货道必须为1~100")
        val legacyOnly = settings.boolOrDefault(LEGACY_ONLY, false)
        // DCM motor addresses only reach 31 channels in the new device mode.
        if (!legacyOnly && local > 31) {
            return CodecResult.failure("新设备模式的M2301货道必须为1~31（DCM电机地址上限32）")
        }
        // The address is checked again here, so a JSON holding address 3 that never went through
        // validateSettings still fails.
        val address = settings.intOrDefault(ADDRESS, 2)
        if (address !in setOf(2, 4)) return CodecResult.failure("M2301地址必须为2或4")
        return CodecResult.success(
            BoardVendSettings(
                boardCapacity = if (legacyOnly) 100 else 31,
                targetBoardAddress = address,
            ),
        )
    }

    /**
     * A missing key gives null and falls to the default, and runCatching turns a value that cannot
     * be read as an Int, such as "abc" or a JSON null, into the default as well.
     */
    private fun JsonObject.intOrDefault(key: String, default: Int): Int =
        runCatching { get(key)?.asInt }.getOrNull() ?: default

    /**
     * A boolean read the same way: a missing or unreadable value falls back to the default instead
     * of throwing.
     */
    private fun JsonObject.boolOrDefault(key: String, default: Boolean): Boolean =
        runCatching { get(key)?.asBoolean }.getOrNull() ?: default
}
